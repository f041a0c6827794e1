/*
 * Loads bitmaps into ImageViews through three layers: a memory LRU cache, a disk cache under the
 * app cache directory named by a SHA-1 of the URL, and a three-thread pool for misses. load checks
 * the cache for primary, then for secondary. If both miss, it tags the view with the first key and
 * hands both URLs to a background task. loadCached sets the view's tag before looking up and
 * copies disk hits into memory. saveToDisk writes through a .tmp file and a rename, and
 * decodeSampled shrinks large images as it decodes them.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.listeners.ImageLoadTask2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageLoader
{
    /**
     * Keyed by the same URL strings that loadCached receives.
     */
    public static final ImageCache memoryCache = new ImageCache();
    /**
     * At most three ImageLoadTask2 instances run at once, and further ones wait in the pool's
     * queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(3);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void saveToDisk(Context ctx, String url, byte[] data)
    {
        if (data == null || data.length == 0) return;
        File f = cacheFile(ctx, url);
        // 先写到临时文件，完整写完后再 rename 为正式文件
        File tmp = new File(f.getAbsolutePath() + ".tmp");
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(tmp);
            fos.write(data);
            fos.flush();
            fos.close(); fos = null;
            // The existing file is deleted before the rename. If the rename then fails, no file is
            // left for this URL and the next loadFromDisk misses.
            if (f.exists()) f.delete();
            if (!tmp.renameTo(f))
            {
                // rename 失败 → 清理临时文件
                tmp.delete();
            }
        }
        catch (Throwable e)
        {
            // Any write error also removes the partial .tmp file, so a later save starts fresh.
            try { if (tmp.exists()) tmp.delete(); } catch (Throwable ignore) {}
        }
        finally
        {
            if (fos != null) try { fos.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * 命中内存 / 磁盘缓存就同步设置 ImageView；未命中返回 false。
     */
    public static boolean loadCached(android.widget.ImageView view, String cacheKey)
    {
        if (view == null || TextUtils.isEmpty(cacheKey)) return false;
        // Tagging before the lookup records which key the view currently wants, even on a miss.
        view.setTag(cacheKey);
        Bitmap mem = memoryCache.get(cacheKey);
        if (mem != null)
        {
            view.setImageBitmap(mem);
            return true;
        }
        Context ctx = view.getContext().getApplicationContext();
        Bitmap bmp = loadFromDisk(ctx, cacheKey);
        if (bmp != null)
        {
            memoryCache.put(cacheKey, bmp);
            view.setImageBitmap(bmp);
            return true;
        }
        return false;
    }

    /**
     * 解码缩放：边长超过 maxSide 时按 2 的幂次采样；filePath 为 null 时从内存字节解码。
     */
    public static Bitmap decodeSampled(String filePath, byte[] memoryBytes, int memoryLen)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        opts.inJustDecodeBounds = true;
        if (filePath != null)
            BitmapFactory.decodeFile(filePath, opts);
        else
            BitmapFactory.decodeByteArray(memoryBytes, 0, memoryLen, opts);
        int maxSide = 2560;
        int sample = 1;
        int w = opts.outWidth, h = opts.outHeight;
        while (w / sample > maxSide || h / sample > maxSide) sample *= 2;
        BitmapFactory.Options real = new BitmapFactory.Options();
        real.inSampleSize = sample;
        real.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (filePath != null)
            return BitmapFactory.decodeFile(filePath, real);
        return BitmapFactory.decodeByteArray(memoryBytes, 0, memoryLen, real);
    }

    // === 磁盘缓存 ===

    public static File cacheFile(Context ctx, String url)
    {
        File dir = new File(ctx.getCacheDir(), "img");
        if (!dir.exists()) dir.mkdirs();
        String name;
        try
        {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(40);
            // Each digest byte becomes two lowercase hex digits, which gives a 40-character name.
            for (byte b : d) sb.append(String.format("%02x", b & 0xFF));
            name = sb.toString();
        }
        catch (Throwable e)
        {
            // If hashing fails, the shorter hex of String.hashCode is used, and different URLs can
            // share it.
            name = Integer.toHexString(url.hashCode());
        }
        return new File(dir, name + ".bin");
    }

    public static Bitmap loadFromDisk(Context ctx, String url)
    {
        File f = cacheFile(ctx, url);
        // Files under 32 bytes count as absent, as do missing paths and directories.
        if (!f.isFile() || f.length() < 32) return null;
        try
        {
            // Decode errors, including a corrupt file, return null rather than propagate.
            return decodeSampled(f.getAbsolutePath(), null, 0);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * 入口：按 primary → secondary 顺序尝试。
     *
     * @param view      目标 ImageView；null 直接忽略
     * @param primary   优先尝试的图片 URL（可空）
     * @param secondary 备用 URL（可空）
     */
    public static void load(android.widget.ImageView view, String primary, String secondary)
    {
        if (view == null) return;
        if (TextUtils.isEmpty(primary) && TextUtils.isEmpty(secondary)) return;

        // 优先尝试 primary 的缓存；miss 再尝试 secondary 的缓存
        String first = !TextUtils.isEmpty(primary) ? primary : secondary;
        if (loadCached(view, first)) return;
        // The secondary cache is checked only when secondary differs from the key already tried.
        if (!TextUtils.isEmpty(secondary) && !secondary.equals(first))
        {
            if (loadCached(view, secondary)) return;
        }

        // A missed secondary lookup leaves secondary as the tag, so the tag is reset to first
        // before the task is queued.
        view.setTag(first);

        final android.content.Context ctx = view.getContext().getApplicationContext();
        ImageLoadTask2 task = new ImageLoadTask2(ctx, first, secondary, view, 1);
        executor.execute(task);
    }
}
