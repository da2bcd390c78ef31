/*
 * Serves asset photos from one process-wide LRU memory cache. getDrawable returns a hit at once,
 * or runs the supplied ImageLoadTask, which decodes the photo and calls put when done. Both the
 * lookup and the store build the key from the task's width, so they always agree.
 */
package com.mivorio.dev628657.app617728;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Keeps decoded photos in a memory cache shared by the grid and the photo pager. A photo missing
 * from the cache is decoded by the ImageLoadTask handed in, which puts it in the cache.
 */
final class ImageLoader {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ImageLoader instance;

    /**
     * Keyed by asset path and requested width, so a thumbnail never stands in for the full photo.
     * Sized in kilobytes, an eighth of the heap.
     */
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable drawable) {
                    // Counted in kilobytes, the same unit as the cache's maximum. A 1000×750
                    // ARGB_8888 bitmap is 3,000,000 bytes, so it counts as 2929.
                    return drawable.getBitmap().getByteCount() / 1024;
                }
            };

    static synchronized ImageLoader getInstance(Context context) {
        // synchronized, so two threads asking at the same moment get the same instance.
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    /**
     * Returns the cached drawable at once. Otherwise starts the task and returns null; the task
     * sets the drawable on its view when it is done.
     */
    BitmapDrawable getDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(key(assetPath, task.width));
        // An AsyncTask can run only once, so callers make a new task for each request, and on a
        // hit that task is never started.
        if (drawable == null) task.execute();
        return drawable;
    }

    void put(String assetPath, int width, BitmapDrawable drawable) {
        cache.put(key(assetPath, width), drawable);
    }

    private static String key(String assetPath, int width) {
        // "photos/a.jpg" at width 540 gives the key "photos/a.jpg@540"; widths 0 and -1 give
        // separate keys.
        return assetPath + "@" + width;
    }
}
