/*
 * Lazily creates one shared cache, through a synchronized getter, that stores bitmaps by URL for
 * Volley's ImageLoader.
 */
package net.ralnovik.lock4whatsapp.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory image cache for Volley's ImageLoader, holding the latest images.
 */
public class VolleyImageCache implements ImageLoader.ImageCache {

    private static final int MAX_SIZE = 20;

    private static VolleyImageCache INSTANCE;

    private LruCache<String, Bitmap> mCache;

    private VolleyImageCache() {
        // LruCache's default sizeOf counts each entry as 1, so this keeps at most 20 bitmaps
        // whatever their byte size and evicts the least recently used.
        mCache = new LruCache<>(MAX_SIZE);
    }

    public static synchronized VolleyImageCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VolleyImageCache();
        }
        return INSTANCE;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
