package nl.obvorix.framework.util;

/**
 * An object that a Recycler hands out again; recycle resets it and returns it to its pool.
 */
public interface IRecyclable {
	/**
	 * After this the pool may hand the object out again, so callers must drop their references to
	 * it.
	 */
	public void recycle();
}
