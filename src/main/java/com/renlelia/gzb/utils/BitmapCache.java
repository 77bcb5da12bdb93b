/*
 * Keeps decoded bitmaps in one process-wide LRU cache limited to an eighth of the maximum heap.
 * getInstance creates the singleton lazily, and its constructor replaces the static LruCache. The
 * add, get and remove methods work on that static cache and do nothing while the singleton is
 * null. clearCache evicts every entry and nulls both statics, so the next getInstance builds a
 * fresh, empty cache.
 */
package com.renlelia.gzb.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.syvitec.utils.SdkVersion;

/**
 * In-memory LRU cache of bitmaps
 */
public class BitmapCache {

    private static String TAG = BitmapCache.class.getSimpleName();

    /**
     * Budget in bytes, matching sizeOf; for example, 256 MB of maxMemory gives 32 MB of bitmaps.
     */
    private static int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
    private static LruCache<String, Bitmap> mBitmapLruCache = null;
    private static BitmapCache mBitmapCache = null;

    public BitmapCache() {
        mBitmapLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            @SuppressLint("NewApi")
            protected int sizeOf(String key, Bitmap bitmap) {
                // Bytes per entry; for example, a 100x100 ARGB_8888 bitmap has 400 row bytes times
                // 100 rows, which is 40000.
                return SdkVersion.isAtLeastApi13() ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key,
                                        Bitmap oldValue, Bitmap newValue) {
            }
        };
    }

    public static BitmapCache getInstance() {
        if (mBitmapCache == null) {
            synchronized (BitmapCache.class) {
                if (mBitmapCache == null) {
                    mBitmapCache = new BitmapCache();
                }
            }
        }
        return mBitmapCache;
    }

    public void clearCache() {
        if (mBitmapCache != null) {
            if (mBitmapLruCache.size() > 0) {
                mBitmapLruCache.evictAll();
            }
            mBitmapLruCache = null;
            mBitmapCache = null;
        }
    }

    public synchronized void addBitmapToMemoryCache(String key, Bitmap bm) {
        if (mBitmapCache != null) {
            if (key != null && bm != null) {
                // The first bitmap stored under a key is kept; a later add with the same key is
                // ignored.
                if (mBitmapLruCache.get(key) == null) {
                    mBitmapLruCache.put(key, bm);
                }
            }
        }
    }

    public synchronized Bitmap getBitmapFromMemCache(String key) {
        Bitmap bitmap = null;
        if (mBitmapCache != null && key != null) {
            bitmap = mBitmapLruCache.get(key);
        }
        return bitmap;
    }

    public synchronized void removeImageCache(String key) {
        if (key != null) {
            if (mBitmapCache != null) {
                Bitmap bitmap = mBitmapLruCache.remove(key);
                if (bitmap != null) {
                    // The evicted bitmap is recycled, so anyone still holding it can no longer
                    // draw it.
                    bitmap.recycle();
                }
            }
        }
    }
}
