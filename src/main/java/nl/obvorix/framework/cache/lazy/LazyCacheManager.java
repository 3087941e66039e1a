package nl.obvorix.framework.cache.lazy;

import java.util.List;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.cache.FileManager;
import nl.obvorix.framework.cache.MemCacheManager;
import nl.obvorix.framework.threading.CustomRunnable;
import nl.obvorix.framework.threading.CustomRunnableResponse;
import nl.obvorix.framework.util.KeyValuePair;

/**
 * Looks an object up in three tiers, memory cache, then disk cache, then load, and fills the
 * faster tiers on the way back.
 */
public class LazyCacheManager 
{
	private FileManager fileCache;
	private MemCacheManager memCache;

	/**
	 * Creates a new lazy loading manager<br/>
	 * Files will be stored in the cache directory
	 * @param memCacheSize	the maximum size for all cached elements
	 * @param memMapSize	the initial map size of the cache list
	 */
	public LazyCacheManager(int memCacheSize, int memMapSize, long fileCacheSize)
	{
		// The file cache lives in a directory named "cache", bounded by fileCacheSize.
		fileCache = new FileManager("cache", fileCacheSize);
		memCache = new MemCacheManager(memMapSize, memCacheSize);
	}
	
	/**
	 * Removes all strong references (of all lazyobjects) <br/>
	 * so the objects can be recycled by the gc 
	 */
	public void unloadObject(ILazyObjectContainer object)
	{
		List<LazyObject<?>>	lazyObjects = object.getLazyObjects(ILazyObjectContainer.LAZY_LOAD_PART_ALL);
		for(LazyObject<?> lazyObject : lazyObjects)
		{
			lazyObject.clearData();
		}
	}
	
	/**
	 * Try to load the object<br/>
	 * First it'll check if the data was already loaded <br/>
	 * Then check the if its exists in the memory cache<br/>
	 * Lastly check the disk cache and/or load it from the internet<br/> 
	 * @param object
	 * @param part
	 * @param listener
	 */
	public void loadObject(ILazyObjectContainer object, String part, ILazyLoadListener listener)
	{
		//fetch the objects from the container
		List<LazyObject<?>> lazyObjects = object.getLazyObjects(part);
		// A null list is treated as a container bug, while an empty list just means there is
		// nothing to load.
		if(lazyObjects == null)
		{
			throw new IllegalStateException(String.format("LazyObjects was null. Check your ILazyContainer '%s' to see if lazyObjects are returned!", object)); 
		}
		
		if(lazyObjects.size() == 0)
		{
			//no objects to load
			return;
		}
		for(LazyObject<?> lazyObject : lazyObjects)
		{
			// An object is skipped when it already has data, when it is in its failure back-off
			// period, or when a task is already queued for it. This keeps one object from being
			// loaded twice.
			if(lazyObject.getData() == null && !lazyObject.loadingPreviouslyFailed() && !lazyObject.isloading())
			{
				//to reduce memory usage 
				//we'll check if the items are already in the mem cache
				Object cachedObject = memCache.get(lazyObject.getKey());
				
				if(cachedObject == null)
				{
					// The flag must be set before queueing so a second loadObject call does not
					// start another task; every finish or cancel path clears it through
					// doneLoading.
					lazyObject.setLoading();
					
					CustomRunnable cr = new CustomRunnable(object, lazyObject, listener)
					{
						public void runCode()
						{
							// The task arguments are read by index: 0 is the container, 1 the lazy
							// object and 2 the listener, in constructor order.
							LazyObject<?> lazyObject = get(1);
							
							Object diskCacheObj = getDiskCache(lazyObject);
							if(diskCacheObj == null)
							{
								KeyValuePair<Object, byte[]> pair = lazyObject.load();
								
								// A null object from load starts the retry back-off in LazyObject.
								if(pair.key == null)
								{
									lazyObject.setLoadingFailed();
								} else
								{
									//add it the the caches
									lazyObject.setData(pair.key);
									// Only fresh network data is written to disk; data read from
									// disk is put back into the memory cache only.
									fileCache.write(lazyObject.getKey(), pair.value, true);
									// getByteSize must come after setData, because it reads the
									// data that was just set.
									memCache.add(lazyObject.getKey(), pair.key, lazyObject.getByteSize());
								}
							} else
							{
								//add it the the caches
								lazyObject.setData(diskCacheObj);
								memCache.add(lazyObject.getKey(), diskCacheObj, lazyObject.getByteSize());
							}
						}

						@Override
						public void onCustomRunnablePostExecute(CustomRunnableResponse response)
						{
							LazyObject<?> lazyObject = get(1);
							lazyObject.doneLoading();
							
							// The listener is told only on success; a failure or a data reference
							// already cleared stays silent.
							if(lazyObject.getData() != null)
							{
								ILazyLoadListener listener = get(2);
								listener.notifyLazyObjectLoaded((ILazyObjectContainer)get(0));
							}
						}
						
						private Object getDiskCache(LazyObject<?> lazyObject)
						{
							return lazyObject.createObjectFromDisk(fileCache.read(lazyObject.getKey()));
						}

						@Override
						public void onCustomRunnableCanceled()
						{
							LazyObject<?> lazyObject = get(1);
							lazyObject.doneLoading();
						}
						
					};
					Application.getBackgroundManager().addLazyLoadTask(cr);
				} else
				{
					// A hit in the memory cache is applied at once, with no background task and no
					// listener call.
					lazyObject.setData(cachedObject);
				}
			}
		}
	}
	
	public void clearMemCache() 
	{
		memCache.clear();
	}
	
	public void clearFileCache() 
	{
		fileCache.clearAll();
	}
}
