package app.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import app.util2.AppUtils;
import app.util2.QrCodeRenderer;

/**
 * The constructor picks the mode: 0 QR render, 1 splash status, 2 file append, 3 toast. arg1, arg2
 * and number change meaning with the mode.
 */
public final class UiTask2 implements Runnable {
    public final int mode;
    public final Object arg1;
    public final Object arg2;
    public final int number;

    public UiTask2(MainPanel host, String content, int persistPx) {
        mode = 0;
        this.arg2 = host;
        this.arg1 = content;
        this.number = persistPx;
    }

    public UiTask2(ChannelLoadTask owner, int attempts, String hintApi) {
        mode = 1;
        this.arg2 = owner;
        number = attempts;
        this.arg1 = hintApi;
    }

    public UiTask2(Context toast, CharSequence msg) {
        mode = 3;
        arg1 = toast;
        arg2 = msg;
        number = Toast.LENGTH_SHORT;
    }

    public UiTask2(File path, byte[] bytes) {
        mode = 2;
        arg1 = path;
        // Size cap in bytes for the append target (96 KiB).
        number = 98304;
        this.arg2 = bytes;
    }

    public final void run() {
        switch (mode) {
            case 0:
                // Here number is the pixel size given as persistPx. The bitmap is handed to the UI
                // thread.
                final Bitmap bmp = QrCodeRenderer.render(number, (String) arg1);
                ((MainPanel) arg2).hostActivity.runOnUiThread(new UiUpdateTask(this, bmp, 5));
                break;
            case 1:
                ChannelLoadTask owner = (ChannelLoadTask) arg2;
                // Skip the status update once the splash activity is finished.
                if (!owner.activity.finished) {
                    // Number 3 or more shows the final message with only " (arg1)". Number
                    // 1 with arg1 "x" shows the retry message with " (1: x)".
                    owner.activity.setStatus(number >= 3
                            ? AppUtils.localize("splash.loadFailedSetup",
                                    "Cannot reach server. Entering player. MENU to set API HOST.", "无法连接服务器，将进入播放页。MENU 可设置 API HOST。")
                                    + " (" + (String) arg1 + ")"
                            : AppUtils.localize("splash.loadFailed", "Connection failed, retrying…", "连接失败，正在重试…")
                                    + " (" + number + ": " + (String) arg1 + ")");
                }
                break;
            case 2:
                // Append bytes to the file; the file is deleted first once it exceeds the size cap.
                File f = (File) arg1;
                byte[] b = (byte[]) arg2;
                FileOutputStream os = null;
                try {
                    // A 100000-byte file exceeds 98304 and is deleted, and the append
                    // recreates it. The write that crosses the cap still lands in full.
                    if (number > 0 && f.length() > number) f.delete();
                    os = new FileOutputStream(f, true);
                    os.write(b);
                } catch (Throwable ignore) {
                    // best-effort
                } finally {
                    if (os != null) try { os.close(); } catch (Throwable ignore) { /* best-effort */ }
                }
                break;
            default:
                try {
                    Toast.makeText((Context) arg1, (CharSequence) arg2, number).show();
                } catch (Throwable ignore) {
                    // best-effort
                }
                break;
        }
    }
}
