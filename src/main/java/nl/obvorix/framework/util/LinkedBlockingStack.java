/*
 * A blocking queue whose take removes the tail element instead of the head, and whose size cap
 * evicts from the head.
 */
package nl.obvorix.framework.util;

import java.util.Collection;

public class LinkedBlockingStack<E> extends LinkedBlockingQueue<E> {

	private static final long serialVersionUID = 8757607430649850604L;

	public LinkedBlockingStack() {
	}

	public LinkedBlockingStack(Collection<? extends E> c, int limit) {
		super(c, limit);
	}

	public LinkedBlockingStack(Collection<? extends E> c) {
		super(c);
	}

	public LinkedBlockingStack(int limit) {
		super(limit);
	}

	@Override
	protected void checkLimitations() {
		// A limit of -1 means unbounded. Otherwise head elements are removed one by one and handed
		// to limitationReached until the size fits; limit 3 with size 5 evicts two.
		if(limit != -1) {
			while(size()>limit) {
				limitationReached(removeFirst());
			}
		}
	}

	@Override
	public E take() throws InterruptedException {
		lock.lock();
		try {
			// Waiting on notEmpty releases the lock, so a producer can add an element and signal.
			while (super.isEmpty())
				notEmpty.await();

			E x = super.getLast();
			super.remove(x);

			return x;
		}
		finally {
			lock.unlock();
		}
	}
}
