package nl.obvorix.framework.cache.lazy;

/**
 * Callback used by LazyCacheManager; it is only called when a lazy object ended up with data, not
 * on failure.
 */
public interface ILazyLoadListener 
{
	/**
	 * notified when a lazyObject has finished loading
	 * @param container
	 */
	public void notifyLazyObjectLoaded(ILazyObjectContainer container);
}
