package nl.obvorix.framework.cache.object;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ObjectCache<ID_TYPE, OBJECT_TYPE extends ICachable<ID_TYPE>>
{
	/**
	 * Holds soft references keyed by cache id; 1000 is only the starting capacity.
	 */
	private HashMap<ID_TYPE, SoftReference<OBJECT_TYPE>> keyObjectMap = new HashMap<ID_TYPE, SoftReference<OBJECT_TYPE>>(1000);

	/**
	 * Adds a object to this cache<br/>
	 * When an object with the same datatype, but with a different id a null pointer<br/>
	 * can occur when it is converted back to that type
	 */
	public synchronized boolean add(OBJECT_TYPE obj)
	{
		ID_TYPE id = obj.getCacheId();

		// An existing id is kept even when its reference has been cleared, until get removes it.
		if(keyObjectMap.containsKey(id))
		{
			//already stored
			return false;
		}

		keyObjectMap.put(id, new SoftReference<OBJECT_TYPE>(obj));
		return true;
	}

	/**
	 * Returns a object to this cache.exists<br/>
	 * This will not check if the type is the same!, since the type of the<br/>
	 * key could be different from the type of the object<br/>
	 * Be aware that the returned value could be null (e.g. because it's garbage collected softly
	 * @param key
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends OBJECT_TYPE> T get(ID_TYPE key)
	{
		SoftReference<OBJECT_TYPE> sr = keyObjectMap.get(key);
		if(sr != null)
		{
			OBJECT_TYPE obj = sr.get();
			if(obj != null)
			{
				return (T)obj;
			}
			else
			{
				//is was garbage collected, so remove it from the list
				keyObjectMap.remove(key);
			}
		}

		// object is not in the list
		return null;
	}

	/**
	 * Clears the cache <br/>
	 * This will call the gc
	 */
	public synchronized void clear()
	{
		keyObjectMap.clear();
		// Asks for a collection after the references are dropped; the runtime may ignore the
		// request.
		System.gc();
	}

	/**
	 * Removes a oject from this cache.
	 * @param obj
	 * @return true if the object was stored and has been removed
	 */
	public synchronized boolean remove(OBJECT_TYPE obj)
	{
		ID_TYPE id = obj.getCacheId();
		SoftReference<OBJECT_TYPE> sr = keyObjectMap.remove(id);
		return sr != null;
	}
}
