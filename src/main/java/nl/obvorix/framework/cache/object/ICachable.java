/*
 * Gives each cachable object the id under which caches store it.
 */
package nl.obvorix.framework.cache.object;

public interface ICachable<ID_TYPE>
{
	public ID_TYPE getCacheId();
}
