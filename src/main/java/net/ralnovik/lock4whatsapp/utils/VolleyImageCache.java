package net.ralnovik.lock4whatsapp.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory image cache for Volley's ImageLoader, sized by bitmap bytes.
 */
public class VolleyImageCache implements ImageLoader.ImageCache {

    private static VolleyImageCache INSTANCE;

    private LruCache<String, Bitmap> mCache;

    private VolleyImageCache() {
        mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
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
