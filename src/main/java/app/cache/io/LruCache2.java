/*
 * Keeps key-value pairs up to a total size budget and drops the least recently used entries when
 * the budget is exceeded. Entry sizes come from getSize, which subclasses may override. put adds
 * the new size, subtracts the size of any replaced value, then calls trimToSize(maxSize). Every
 * entry removed by trimming, and any item too large to store, is reported through onItemEvicted.
 */
package app.cache.io;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache2<T, Y> {

    /**
     * The third constructor argument orders entries by access, so get and put move a key to the
     * end and the iterator's first entry is the least recently used.
     */
    private final LinkedHashMap<T, Y> cache = new LinkedHashMap<T, Y>(100, 0.75f, true);
    private int maxSize;
    private int size = 0;

    /**
     * Constructor for LruCache.
     *
     * @param size The maximum sum of the sizes of the items in the cache.
     */
    public LruCache2(int size) {
        maxSize = size;
    }

    private void evict() {
        trimToSize(maxSize);
    }

    /**
     * Clears all items in the cache.
     */
    public void clear() {
        trimToSize(0);
    }

    /**
     * Returns the item in the cache for the given key or null if no such item exists.
     *
     * @param key The key to check.
     */
    public Y get(T key) {
        return cache.get(key);
    }

    /**
     * Returns the sum of the sizes of all the items currently in the cache.
     */
    public int getCurrentSize() {
        return size;
    }

    /**
     * Returns the size of a given item, defaulting to one. Can be overridden to return the size of the given item in
     * arbitrary units.
     *
     * @param item The item to get the size of.
     */
    protected int getSize(Y item) {
        return 1;
    }

    /**
     * Adds a new item to the cache and returns the current item in the cache if it exists. If the returned value is not
     * null, the item that was cached with the given key has been overwritten.
     */
    public Y put(T key, Y item) {
        final int itemSize = getSize(item);
        // An item whose size reaches or exceeds the budget is never stored: it goes straight to
        // onItemEvicted, and any existing entry under the key is left in place. Example: with
        // maxSize 1 and the default size of 1, nothing is stored.
        if (itemSize >= maxSize) {
            onItemEvicted(key, item);
            return null;
        }

        final Y result = cache.put(key, item);
        if (item != null) {
            size += getSize(item);
        }
        if (result != null) {
            size -= getSize(result);
        }

        evict();

        return result;
    }

    /**
     * Removes the item at the given key and returns the removed item if present, and null otherwise.
     *
     * @param key The key to remove the item at.
     */
    public Y remove(T key) {
        final Y value = cache.remove(key);
        if (value != null) {
            size -= getSize(value);
        }
        return value;
    }

    /**
     * A callback method called when an item is evicted from the cache.
     *
     */
    @SuppressWarnings("UnusedParameters")
    protected void onItemEvicted(T key, Y item) {
        // optional override
    }

    /**
     * Removes the least recently used items from the cache until the current size is no greater than the given size.
     *
     * @param size The size the cache should not exceed.
     */
    protected void trimToSize(int size) {
        Map.Entry<T, Y> last;
        while (this.size > size) {
            // Example with maxSize 3 and size 1 each: put a, b and c, then get(a), then put d.
            // That makes size 4, so this head entry is b, and one pass brings size back to 3.
            last = cache.entrySet().iterator().next();
            Y toRemove = last.getValue();
            this.size -= getSize(toRemove);
            T key = last.getKey();
            cache.remove(key);
            onItemEvicted(key, toRemove);
        }
    }

}
