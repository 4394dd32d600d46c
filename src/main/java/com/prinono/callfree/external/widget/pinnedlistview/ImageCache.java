/*
 * A process-wide LRU cache of bitmaps keyed by photo URI and sized in kilobytes. Null keys and
 * values are ignored, so a null key always misses.
 */
package com.prinono.callfree.external.widget.pinnedlistview;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of contact photos keyed by photo URI, sized to an eighth of the heap.
 */
public enum ImageCache {
    INSTANCE;

    private final LruCache<String, Bitmap> cache;

    ImageCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // A 256 MB heap gives 262144 KB / 8 = 32768 KB; the limit is never below 1024 KB.
        cache = new LruCache<String, Bitmap>(Math.max(1024, maxKb / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entry sizes count in KB to match the limit, at least 1 each.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        cache.put(key, bitmap);
    }
}
