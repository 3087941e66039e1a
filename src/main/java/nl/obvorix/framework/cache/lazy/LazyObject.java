package nl.obvorix.framework.cache.lazy;

import java.lang.ref.SoftReference;

import nl.obvorix.framework.net.ConnectionManager;
import nl.obvorix.framework.util.KeyValuePair;

/**
 * Base class for data that is loaded on demand and held softly; subclasses set how it is loaded,
 * decoded and sized.
 */
public abstract class LazyObject<TYPE>
{
	protected String key;
	protected SoftReference<TYPE> data;
	/**
	 * Retry delay after a failed load, 30000 ms, which is 30 seconds.
	 */
	protected static final int failedTimeout = 30000;
	private long loadFailedTimeStamp = 0;
	private boolean loadFailed = false;
	protected boolean loading = false;
	
	/**
	 * Constructor
	 * @param key
	 */
	public LazyObject(String key)
	{
		this.key = key;
	}
	
	/**
	 * Returns the key to create cache put this object
	 * (just like the url connector)
	 * @return
	 */
	public String getKey()
	{
		return key;
	}
	
	/**
	 * loads the object and returns the data <br/>
	 * Returns the Object (can be anything) and the raw byte[]<br/>
	 * Only the object will be set so the original version of this object<br/>
	 * will be stored to the disk cache. This can be usefull if<br/>
	 * you want to strip some stuff of before storing it to the disk<br/>
	 * If the returned Object is null<br/>
	 * it is assumed loading the object somehow failed
	 * @return
	 */
	public abstract KeyValuePair<Object, byte[]> load();
	
	public boolean isloading() 
	{
		return loading;
	}

	public void setLoading() 
	{
		this.loading = true;
	}
	
	public void doneLoading() 
	{
		loading = false;
	}

	protected abstract void setData(Object object);
	
	public abstract int getByteSize();
	
	public void clearData()
	{
		data = null;
	}
	
	public TYPE getData()
	{
		// Returns null when the data was never loaded, was cleared, or was reclaimed by the GC.
		return data == null ? null : data.get();
	}
	
	protected void setLoadingFailed()
	{
		loadFailedTimeStamp = System.currentTimeMillis();
		loadFailed = true; 
	}
	
	
	/**
	 * Returns whether the object was able to load<br/>
	 * When it failed, the object will try to *retry it* after a while
	 * @return
	 */
	public boolean loadingPreviouslyFailed()
	{
		if(loadFailed)
		{
			// The failure is forgotten when a reconnect happened after it, or when 30 s have
			// passed. The check resets the flags as a side effect, so the next load can try again.
			if(ConnectionManager.getInstance().getLastTimeConnected() > loadFailedTimeStamp || 
					loadFailedTimeStamp + failedTimeout < System.currentTimeMillis())
			{
				//the connection manager detected a reconnect after this failed item
				//so the data will be (re)loaded
				//or its time to retry due to the fialed timeout
				loadFailedTimeStamp = 0;
				loadFailed = false;
			}
		}
		
		return loadFailed;
	}

	/**
	 * Create the correct TYPE of object from the raw byte array <br/>
	 * Can return null
	 * @param bytes
	 * @return
	 */
	public abstract Object createObjectFromDisk(byte[] bytes);
}
