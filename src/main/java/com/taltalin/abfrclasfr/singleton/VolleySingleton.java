/*
 * Builds one Volley request queue and one image loader on first use, and hands the same pair to
 * every caller. The queue is made from MyApplication's stored context, so getInstance must not run
 * before MyApplication.onCreate has set it. The image loader sends its fetches through that same
 * queue and keeps decoded bitmaps in a small in-memory cache, keyed by whatever key ImageLoader
 * passes in.
 */
package com.taltalin.abfrclasfr.singleton;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.taltalin.abfrclasfr.MyApplication;

/**
 * Singleton that holds the app's one request queue and the image loader for the covers.
 */
public class VolleySingleton {
    private static VolleySingleton ourInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    /**
     * Synchronized so that two threads calling at once cannot build two queues and two caches.
     */
    public static synchronized VolleySingleton getInstance() {
        if (ourInstance == null) {
            ourInstance = new VolleySingleton();
        }
        return ourInstance;
    }

    private VolleySingleton() {
        mRequestQueue = Volley.newRequestQueue(MyApplication.getAppContext());
        // covers are kept in memory, up to 40 of them
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<>(40);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
