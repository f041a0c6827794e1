/*
 * Keeps decoded bitmaps in memory by string key and evicts the least recently used once their
 * total passes 4 MiB.
 */
package app.util2;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 内存层图片缓存：LruCache，按 Bitmap 字节数计费。
 */
public final class ImageCache extends LruCache<String, Bitmap>
{
    public ImageCache() { super(4 * 1024 * 1024); }

    @Override
    public int sizeOf(String key, Bitmap value)
    {
        return value.getByteCount();
    }
}
