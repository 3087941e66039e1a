/*
 * Pools reusable objects. get hands out a free one or asks the subclass to build a new one, and
 * recycle returns one with a timestamp. Free objects idle for more than five seconds are dropped
 * on each recycle. Every method synchronizes on the recycler.
 */
package nl.obvorix.framework.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class Recycler<T extends IRecyclable> {

	private Queue<T> free = new LinkedBlockingStack<T>();
	private Map<T, Long> timeMap = new HashMap<T, Long>();
	/**
	 * Milliseconds a recycled object may stay in the free pool.
	 */
	private static final int timeOut = 5000;
	private List<T> toBeRemoved = new ArrayList<T>();

	public synchronized T get() {
		T o = free.poll();
		
		if(o== null) {
			o = constructNewRecycler();
		}else {
			// Keeps timeMap limited to objects that are currently in the free pool.
			timeMap.remove(o);
		}
		
		return o;
	}
	
	public synchronized void recycle(T o) {
		free.add(o);
		timeMap.put(o, System.currentTimeMillis());
		
		cleanup();
	}
	
	public synchronized void cleanup() {
		for(T o : timeMap.keySet()) {
			Long time = timeMap.get(o);
			
			// An object recycled at 1000 ms is dropped by a cleanup at 6001 but kept at 6000.
			if(time+timeOut < System.currentTimeMillis()) {
				toBeRemoved.add(o);
			}
		}
		
		// Removal happens in a second loop because changing a HashMap while iterating its key set
		// throws ConcurrentModificationException.
		for(T o : toBeRemoved) {
			free.remove(o);
			timeMap.remove(o);
		}
		
		toBeRemoved.clear();
	}
	
	protected abstract T constructNewRecycler();
}
