/*
 * Runs a Callable on the application's BackgroundManager and blocks the caller until it ends, then
 * returns its result or rethrows what it threw on the calling thread, so a test sees the failure
 * as its own.
 */
package nl.obvorix.framework;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.threading.CustomRunnable;

/**
 * Runs work the way an app does: inside a task of the application's BackgroundManager.
 */
public class Background {

	public static <T> T run(final Callable<T> work) throws Exception {
		// Slot 0 holds the result and slot 1 the throwable; the latch's countDown and await make
		// the task's writes visible to the waiting thread.
		final Object[] outcome = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		Application.getBackgroundManager().addTask(new CustomRunnable() {
			@Override
			public void runCode() {
				try {
					outcome[0] = work.call();
				} catch (Throwable t) {
					outcome[1] = t;
				} finally {
					done.countDown();
				}
			}
		});
		// Waits at most 20 seconds, then fails the test.
		if (!done.await(20, TimeUnit.SECONDS)) {
			throw new AssertionError("background work timed out");
		}
		if (outcome[1] instanceof Exception) {
			throw (Exception) outcome[1];
		} else if (outcome[1] != null) {
			throw (Error) outcome[1];
		}
		@SuppressWarnings("unchecked")
		T result = (T) outcome[0];
		return result;
	}
}
