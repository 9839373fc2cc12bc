/*
 * Holds one process-wide Volley request queue, image loader and bitmap cache, each created on
 * first use. The queue is built from the application context, so the Context a caller passes is
 * not kept. The image loader shares that queue and the cache. Volley debug logging is turned off
 * when the class loads.
 */
package galralio;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyProvider {
    private static ImageLoader imageLoader;
    private static BitmapLruCache imageCache;
    private static RequestQueue requestQueue;

    /**
     * LRU cache sized in bitmap bytes, serving as the ImageLoader's image cache.
     */
    private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        public BitmapLruCache() {
            // 4194304 bytes, because sizeOf counts bytes rather than entries.
            this(4194304);
        }

        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        protected int sizeOfBitmap(String key, Bitmap bitmap) {
            // A null bitmap counts as zero bytes.
            return bitmap != null ? bitmap.getByteCount() : 0;
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return sizeOfBitmap(key, bitmap);
        }
    }

    static {
        imageCache = null;
        VolleyLog.DEBUG = false;
    }

    public static RequestQueue getRequestQueue(Context context) {
        // Created once under the class lock; later calls ignore the context they pass.
        if (requestQueue == null) {
            synchronized (VolleyProvider.class) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context.getApplicationContext());
                }
            }
        }
        return requestQueue;
    }

    public static ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            synchronized (VolleyProvider.class) {
                if (imageLoader == null) {
                    // The loader is tied to the shared queue and cache, so clearing the cache
                    // affects the images it serves.
                    imageLoader = new ImageLoader(getRequestQueue(context), getImageCache());
                }
            }
        }
        return imageLoader;
    }

    public static ImageLoader.ImageCache getImageCache() {
        if (imageCache == null) {
            synchronized (VolleyProvider.class) {
                if (imageCache == null) {
                    imageCache = new BitmapLruCache();
                }
            }
        }
        return imageCache;
    }

    public static void clearImageCache() {
        // Does nothing before the cache is first created; after that it empties the cache the
        // image loader uses.
        if (imageCache != null) {
            imageCache.evictAll();
        }
    }
}
