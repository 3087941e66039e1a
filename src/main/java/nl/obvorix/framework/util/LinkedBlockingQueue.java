/*
 * A LinkedList shared between threads: add, take, poll, get and both removes run under one
 * ReentrantLock. Each add signals notEmpty, so a thread blocked in take wakes and gets the head. A
 * limit caps the size by dropping from the tail after each add, so when the list is full the
 * element just added is the one lost. lock and unlock expose the same lock, so a caller can make
 * several calls as one step.
 */
package nl.obvorix.framework.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * FIFO list whose take blocks until an element is there. With a limit (-1 is unbounded) the
 * newest elements past it are dropped again and handed to the OnQueueLimitationReachedListener.
 */
public class LinkedBlockingQueue<E> extends LinkedList<E> {

	private static final long serialVersionUID = -3406424525395440577L;

	public interface OnQueueLimitationReachedListener<E> {
		public void removedFromList(E object);
	}

	protected final ReentrantLock lock = new ReentrantLock();
	protected final Condition notEmpty = lock.newCondition();
	/**
	 * -1 turns the cap off; any other value is the largest size kept, and 0 makes every add drop
	 * its element at once.
	 */
	protected int limit = -1;
	private OnQueueLimitationReachedListener<E> onLimitationReachedListener;

	public LinkedBlockingQueue() {
	}

	public LinkedBlockingQueue(int limit) {
		this.limit = limit;
	}

	public LinkedBlockingQueue(Collection<? extends E> c) {
		this(c, -1);
	}

	public LinkedBlockingQueue(Collection<? extends E> c, int limit) {
		this.limit = limit;
		addAll(c);
	}

	public void setOnLimitationReachedListener(OnQueueLimitationReachedListener<E> listener) {
		this.onLimitationReachedListener = listener;
	}

	@Override
	public boolean add(E e) {
		lock.lock();
		try {
			super.add(e);
			// This runs after the element is appended. With limit 2 and [a, b], adding c gives [a,
			// b, c], then c is removed again and passed to the listener, and add still returns
			// true.
			checkLimitations();
			notEmpty.signal();
			return true;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		// Each element takes and releases the lock on its own, so a take from another thread can
		// run between two of them. The result is true for any non-empty input, even if the limit
		// dropped the elements.
		for (E e : c) {
			add(e);
		}
		return !c.isEmpty();
	}

	protected void checkLimitations() {
		if (limit != -1) {
			while (size() > limit) {
				limitationReached(removeLast());
			}
		}
	}

	/**
	 * This is reached from add with the lock held, so the listener runs inside add and holds up
	 * other queue users until it returns.
	 */
	protected void limitationReached(E object) {
		if (onLimitationReachedListener != null) {
			onLimitationReachedListener.removedFromList(object);
		}
	}

	public E take() throws InterruptedException {
		lock.lock();
		try {
			// This is a loop, not an if: await can return without a signal, and another taker may
			// have emptied the list first. await gives up the lock while it waits.
			while (super.isEmpty())
				notEmpty.await();
			return super.removeFirst();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * take without waiting: null when empty.
	 */
	@Override
	public E poll() {
		lock.lock();
		try {
			// take is called only when an element is there, so it never waits here. The lock is
			// reentrant, so take locking again while poll holds it does not block.
			return super.isEmpty() ? null : take();
		} catch (InterruptedException e) {
			return null;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E get(int index) {
		lock.lock();
		try {
			return super.get(index);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E remove(int index) {
		lock.lock();
		try {
			return super.remove(index);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean remove(Object o) {
		lock.lock();
		try {
			return super.remove(o);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Holds the queue for a series of calls, e.g. several removes by index.
	 */
	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}
}
