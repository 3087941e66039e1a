/*
 * Holds objects in memory under the hash of their key, bounded by an entry count and a total of
 * sizes declared by callers. A map keeps each object with its size, and a queue keeps hashed keys
 * in order of use: add appends, get moves a key to the back, and add evicts from the front until
 * the new entry fits. Evicted bitmaps are recycled. All public methods are synchronized on the
 * instance.
 */
package nl.obvorix.framework.cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import nl.obvorix.framework.util.KeyValuePair;
import nl.obvorix.framework.util.encryption.Hash;

public final class MemCacheManager {

    /**
     * Extra room in the map's initial size: capacity 100 gives 134, and at HashMap's default 0.75
     * load factor that holds about 100 entries before resizing.
     */
    private final static double CLEANUP_THRESHOLD = 1.34;

    private int capacity;
    /**
     * Sum of the sizes passed to add, not measured memory.
     */
    private int totalBytesIncache;
    private Map<String, KeyValuePair<Object, Integer>> objectCache;
    private Queue<String> objectTimeMap;
    private int maxBytesInCache;

    public MemCacheManager(int capacity) {
        // Integer.MAX_VALUE leaves only the entry count as the bound.
        this(capacity, Integer.MAX_VALUE);
    }

    public MemCacheManager(int capacity, int maxBytesInCache) {
        this.capacity = capacity;
        this.maxBytesInCache = maxBytesInCache;
        this.totalBytesIncache = 0;
        this.objectCache = new HashMap<String, KeyValuePair<Object, Integer>>((int) Math.ceil((double) capacity
                * CLEANUP_THRESHOLD));
        this.objectTimeMap = new LinkedList<String>();
    }

    /**
     * Adds a new object to the cache, false if it is already cached
     * 
     * @param filename
     * @param obj
     * @param size
     */
    public synchronized final boolean add(String filename, Object obj, int size) {
        filename = Hash.hash(filename);
        KeyValuePair<Object, Integer> value;
        if (!objectCache.containsKey(filename)) {
            // Evicts while the new size would pass the byte limit or the count is at capacity,
            // stopping once the tracked total is 0 or the map is empty; with capacity 2 and two
            // entries, the oldest goes before a third is added.
            while (((totalBytesIncache + size > maxBytesInCache) || (objectCache.size() >= capacity)) && totalBytesIncache != 0
                    && objectCache.size() > 0) {
                // check if too big for cache
                if (size > maxBytesInCache)
                    throw new IllegalArgumentException("Object that you are trying to cache is bigger than the cache itself!  -  cache size=" + maxBytesInCache
                            + "  -  size of object = " + size);

                // remove from cache if total image size or objectcache limit
                // exceeds
                value = objectCache.remove(objectTimeMap.remove());
                // The oversize check above sits inside the loop, so it throws only when an
                // eviction is due.
                if (value != null) {
                    totalBytesIncache -= value.value;
                    if (value.key instanceof Bitmap) {
                        Bitmap bm = ((Bitmap) value.key);
                        // Recycling frees the pixels, so a caller still holding the evicted bitmap
                        // must not draw it.
                        bm.recycle();
                    }
                }
            }

            totalBytesIncache += size;
            objectCache.put(filename, new KeyValuePair<Object, Integer>(obj, size));
            objectTimeMap.add(filename);
            return true;
        } else {
            // For a key already cached, the old object, its size and its place in the queue stay
            // unchanged.
            return false;
        }
    }

    /**
     * Returns the cached object, null if it is not in cache!
     * 
     * @param filename
     */
    public synchronized final Object get(String filename) {
        filename = Hash.hash(filename);
        KeyValuePair<Object, Integer> kv = objectCache.get(filename);
        Object result = null;
        if (kv != null) {
            result = kv.key;
            // A stored null is treated as stale: its entry and queue slot are dropped and null is
            // returned.
            if (result == null) {
                // clean up
                KeyValuePair<Object, Integer> value = objectCache.remove(filename);
                totalBytesIncache -= value.value;
                objectTimeMap.remove(filename);
            } else {
                // update time map so object gets most recent use
                objectTimeMap.remove(filename);
                objectTimeMap.add(filename);
            }
        }

        return result;
    }

    /**
     * Clears all cached objects.
     */
    public synchronized final void clear() {
        objectCache.clear();
        objectTimeMap.clear();
        totalBytesIncache = 0;
        // Unlike eviction in add, clearing does not recycle bitmaps.
        System.gc();
    }

}
