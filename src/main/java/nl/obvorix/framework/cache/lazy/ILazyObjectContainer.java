package nl.obvorix.framework.cache.lazy;

import java.util.List;

/**
 * Supplies the lazy objects of one object, grouped by part, so each part can be loaded or released
 * on its own.
 */
public interface ILazyObjectContainer 
{
	/**
	 * LAZY_LOAD_PART_ALL returned in getLazyObjects to state to load alll the parts
	 */
	public static final String LAZY_LOAD_PART_ALL = "all";
	
	/**
	 * Called to remove its sources 
	 */
	public void clearLazyObjects();
	
	/**
	 * Called to load the sources <br/>
	 * Multiple parts can be loaded.The constant LAZY_LOAD_PART_ALL will
	 * state to load all parts<br/>
	 * {@link LazyObject} to check if it should be loaded
	 * @param part
	 * @return
	 */
	public List<LazyObject<?>> getLazyObjects(String part);
}
