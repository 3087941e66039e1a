package nl.obvorix.framework.cache.object;

import java.util.HashMap;

/**
 * Keeps one ObjectCache per concrete runtime class, so objects of different classes with equal ids
 * do not collide.
 */
public class ObjectCacheManager<KEY_TYPE>
{
	private HashMap<Class<?>, ObjectCache<KEY_TYPE, ICachable<KEY_TYPE>>> caches = new HashMap<Class<?>, ObjectCache<KEY_TYPE, ICachable<KEY_TYPE>>>();

	/**
	 * Adds a object to the cache of its class <br/>
	 * @param obj
	 * @return
	 */
	public boolean add(ICachable<KEY_TYPE> obj)
	{
		// Uses the exact class, so a subclass instance goes into its own cache and not into its
		// parent's.
		ObjectCache<KEY_TYPE, ICachable<KEY_TYPE>> cache = caches.get(obj.getClass());
		if(cache == null)
		{
			cache = new ObjectCache<KEY_TYPE, ICachable<KEY_TYPE>>();
			caches.put(obj.getClass(), cache);
		}
		return cache.add(obj);
	}

	/**
	 * Clears all the caches
	 */
	public void clearAllCaches()
	{
		// Drops every per-class cache; unlike ObjectCache.clear, this does not ask for a GC.
		caches.clear();
	}

	/**
	 * Returns the cached object for the key
	 * The datatype is being checked 
	 * @param clazz
	 * @param key
	 * @return
	 */
	public ICachable<KEY_TYPE> get(Class<?> clazz, KEY_TYPE key)
	{
		// Lookups must pass the exact runtime class used by add, or they return null.
		ObjectCache<KEY_TYPE, ICachable<KEY_TYPE>> cache = caches.get(clazz);

		if(cache != null)
		{
			ICachable<KEY_TYPE> obj = cache.get(key);
			return obj;
		}
		return null;
	}
	
	/**
	 * Removes a object from this cache manger.
	 * @param obj
	 * @return
	 */
	public boolean remove(ICachable<KEY_TYPE> obj)
	{
		ObjectCache<KEY_TYPE, ICachable<KEY_TYPE>> cache = caches.get(obj.getClass());
		return cache != null ? cache.remove(obj) : false;
	}
}
