/*
 * Encodes text as a QR code with medium error correction and paints each dark module as a black
 * square on a white ARGB bitmap.
 */
package app.util2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import io.nayuki.qrcodegen.QrCode;

/**
 * QR 二维码渲染：把 {@link QrCode} 的每个模块用 {@link Canvas}/{@link Paint} 画成方块。
 */
public abstract class QrCodeRenderer
{
    /**
     * 把给定字符串渲染成二维码位图。
     *
     * @param sizePx 目标边长（像素），实际边长为模块数的整数倍。
     * @param content 二维码内容。
     * @return 成功返回 Bitmap；内容为空、尺寸非正或任何异常均返回 null。
     */
    public static Bitmap render(int sizePx, String content)
    {
        if (content == null || content.isEmpty() || sizePx <= 0) return null;
        try
        {
            QrCode qr = QrCode.encodeText(content, QrCode.Ecc.MEDIUM);
            int n = qr.size;
            // Integer division keeps modules whole, so the result can be smaller than requested:
            // sizePx 300 with n 29 gives scale 10 and a 290-pixel side. If sizePx is below n,
            // scale stays 1 and the bitmap comes out larger than requested.
            int scale = Math.max(1, sizePx / n);
            int actual = scale * n;
            Bitmap bmp = Bitmap.createBitmap(actual, actual, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.drawColor(Color.WHITE);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.BLACK);
            for (int y = 0; y < n; y++)
                for (int x = 0; x < n; x++)
                    if (qr.getModule(x, y))
                        c.drawRect(x * scale, y * scale, (x + 1) * scale, (y + 1) * scale, p);
            return bmp;
        }
        catch (Throwable t)
        {
            // Encoding failures, such as text too long for any QR version, also end here as null.
            return null;
        }
    }
}
