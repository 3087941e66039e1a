package nl.obvorix.framework.threading;

import nl.obvorix.framework.util.LinkedBlockingQueue;

/**
 * A worker thread that serves one queue.
 */
public abstract class PoolWorker<T> extends Thread {

	/**
	 * Subclasses take their work from this queue; take blocks while it is empty.
	 */
	protected LinkedBlockingQueue<T> queue;

	public PoolWorker(LinkedBlockingQueue<T> queue, String name) {
		super(name);
		this.queue = queue;
	}
}
