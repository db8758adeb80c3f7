package com.jalmelin.anhaodoctor.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps, keyed by cache file name. It holds at most an eighth of the
 * heap and drops the least recently used bitmaps first. LruCache is thread-safe, so the Session
 * thread, the async tasks and the main thread may all use it.
 */
public class BitmapCache
{
    private LruCache<String, Bitmap> cache;

    public BitmapCache()
    {
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * Returns null when nothing is cached under key; a null key (from a null url) is a miss.
     */
    public Bitmap getBitmap(String key)
    {
        if (key == null)
        {
            return null;
        }
        return cache.get(key);
    }

    /**
     * A failed decode hands in a null bitmap, which LruCache would refuse; it is not cached.
     */
    public void putBitmap(String key, Bitmap bitmap)
    {
        if (key == null || bitmap == null)
        {
            return;
        }
        cache.put(key, bitmap);
    }

    /**
     * Returns 1 if a bitmap was removed, otherwise 0.
     */
    public int removeBitmap(String key)
    {
        if (key == null)
        {
            return 0;
        }
        return cache.remove(key) != null ? 1 : 0;
    }

    public void clear()
    {
        cache.evictAll();
    }

}
