/*
 * Runs tasks through the application's background manager and records where each callback
 * executes, using the shared events list, latches and AppFixture.waitFor to wait for work done on
 * other threads. The assertions expect three things of tasks. Tasks of every priority run off the
 * main looper and report progress and completion on it. Delayed tasks wait their delay, and
 * repeatable ones keep running, even when they throw, until they are cancelled. The lazy-load
 * stack runs its newest task first and cancels what overflows. Queued cursors get closed, and a
 * Recycler hands objects back last in, first out.
 */
package nl.obvorix.framework.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.obvorix.espria.intranet.AppFixture;
import nl.obvorix.espria.intranet.IntranetTestRunner;
import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.util.IRecyclable;
import nl.obvorix.framework.util.Recycler;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(IntranetTestRunner.class)
public class BackgroundManagerTest {

	/**
	 * Background threads append to this list while the test thread reads it, so it is
	 * synchronized. As an instance field it starts empty for every test method, because JUnit 4
	 * builds a new test instance for each one.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/** Notes where each step of a task ran. */
	private class Task extends CustomRunnable {
		final String name;

		Task(String name) {
			this.name = name;
		}

		@Override
		public void runCode() {
			// Comparing the current looper with the main one shows whether runCode ran on the UI
			// thread. The progress value and the name put into the response come back through the
			// callbacks below, so one normal run adds three events.
			events.add(name + " ran " + (Looper.myLooper() == Looper.getMainLooper() ? "on ui" : "in background"));
			updateProgress(50);
			addResponseData("name", name);
		}

		@Override
		public void onCustomRunnableProgressUpdate(Object[] args) {
			events.add(name + " progress " + args[0] + (Looper.myLooper() == Looper.getMainLooper() ? " on ui" : ""));
		}

		@Override
		public void onCustomRunnablePostExecute(CustomRunnableResponse response) {
			// Takes the name from the response rather than from the field, so a "done" event
			// proves that addResponseData reached the post-execute callback.
			events.add(response.get("name") + " done" + (Looper.myLooper() == Looper.getMainLooper() ? " on ui" : ""));
		}

		@Override
		public void onCustomRunnableCanceled() {
			events.add(name + " canceled");
		}
	}

	@Test
	public void tasksOfEachPriorityRunInTheBackgroundAndReportOnTheUiThread() throws Exception {
		BackgroundManager manager = Application.getBackgroundManager();
		manager.addTask(BackgroundManager.PRIORITY_LOW, new Task("low"));
		manager.addTask(new Task("normal"));
		manager.addTask(BackgroundManager.PRIORITY_HIGH, new Task("high"));
		// Three tasks of three events each. The wait ends when all nine are in, and the checks use
		// contains because the priorities may finish in any order.
		AppFixture.waitFor(() -> events.size() == 9);
		for (String name : new String[] { "low", "normal", "high" }) {
			assertTrue(events.contains(name + " ran in background"));
			assertTrue(events.contains(name + " progress 50 on ui"));
			assertTrue(events.contains(name + " done on ui"));
		}
	}

	@Test
	public void delayedTasksWaitTheirDelayAndRepeatableOnesRunUntilCancelled() throws Exception {
		long start = System.currentTimeMillis();
		// A one-element array, because the anonymous runnable may only capture effectively final
		// locals. Zero means it has not run yet.
		final long[] ranAt = new long[1];
		Application.getBackgroundManager().addDelayedTask(new CustomRunnable() {
			@Override
			public void runCode() {
				ranAt[0] = System.currentTimeMillis();
			}
		}, 1200, false);

		final CountDownLatch runs = new CountDownLatch(2);
		// Replaces Task's runCode, so this task records no "ran" event but still records "repeat
		// canceled" through the inherited callback.
		CustomRunnable repeating = Application.getBackgroundManager().addDelayedTask(new Task("repeat") {
			@Override
			public void runCode() {
				runs.countDown();
			}
		}, 0, true);
		// Waits for two runs of the repeatable task, which has delay 0, and for the single run of
		// the other task, which must start at least 1200 ms after start.
		AppFixture.waitFor(() -> runs.getCount() == 0 && ranAt[0] != 0);
		assertTrue(ranAt[0] - start >= 1200);

		// cancelled while it waits for its next run, it runs once more only to report the cancel
		AppFixture.waitFor(() -> !repeating.isExecuting());
		repeating.cancel();
		AppFixture.waitFor(() -> repeating.isFinished());
		assertTrue(events.contains("repeat canceled"));
	}

	@Test
	public void aTaskThatThrowsStillFinishesAndARepeatableOneRunsAgain() throws Exception {
		final CountDownLatch runs = new CountDownLatch(2);
		// Counts down before it throws, so a count of zero proves that a second run followed the
		// exception. After that, cancelling only has to bring the task to its finished state.
		CustomRunnable failing = Application.getBackgroundManager().addDelayedTask(new CustomRunnable() {
			@Override
			public void runCode() {
				runs.countDown();
				throw new IllegalStateException("broken");
			}
		}, 0, true);
		AppFixture.waitFor(() -> runs.getCount() == 0);
		failing.cancel();
		AppFixture.waitFor(() -> failing.isFinished());
	}

	@Test
	public void theLazyLoadStackRunsTheNewestFirstAndCancelsWhatFallsPastItsLimit() throws Exception {
		final CountDownLatch blocking = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// Holds the lazy-load worker busy. Counting down blocking tells the test the task has
		// started, and release keeps it waiting until all 27 tasks below are stacked.
		Application.getBackgroundManager().addLazyLoadTask(new CustomRunnable() {
			@Override
			public void runCode() {
				blocking.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		assertTrue(blocking.await(5, TimeUnit.SECONDS));
		// The assertions imply that 25 tasks may wait. Pushing lazy25 and lazy26 drops the two
		// oldest, lazy0 and lazy1, whose cancel events are already recorded when the loop ends.
		for (int i = 0; i < 27; i++) {
			Application.getBackgroundManager().addLazyLoadTask(new Task("lazy" + i) {
				@Override
				public void runCode() {
					events.add(name);
				}
			});
		}
		assertEquals(List.of("lazy0 canceled", "lazy1 canceled"), new ArrayList<String>(events));
		release.countDown();
		// Two cancels, plus two events for each of the 25 tasks that run: its bare name from
		// runCode and one inherited callback event that contains a space. That gives 2 + 2 * 25 =
		// 52.
		AppFixture.waitFor(() -> events.size() == 2 + 2 * 25);
		// Index 2 is the first event after the cancels, so the newest task, lazy26, ran first. The
		// last event without a space is lazy2, so the oldest surviving task ran last.
		assertEquals("lazy26", events.get(2));
		assertEquals("lazy2", events.stream().filter(e -> !e.contains(" ")).reduce((a, b) -> b).get());
	}

	@Test
	public void queuedCursorsAreClosed() throws Exception {
		MatrixCursor cursor = new MatrixCursor(new String[] { "id" });
		Application.getBackgroundManager().addCursor(cursor);
		// Passes only once the manager has closed the cursor. waitFor allows this to happen
		// asynchronously.
		AppFixture.waitFor(cursor::isClosed);
	}

	@Test
	public void aRecyclerHandsOutTheLastRecycledObjectFirst() {
		class Item implements IRecyclable {
			@Override
			public void recycle() {
			}
		}
		Recycler<Item> recycler = new Recycler<Item>() {
			@Override
			protected Item constructNewRecycler() {
				return new Item();
			}
		};
		Item first = recycler.get();
		Item second = recycler.get();
		assertNotSame(first, second);
		// Recycling first and then second, then getting second back first, shows a stack. The
		// third get finds the pool empty, so it must return a new Item.
		recycler.recycle(first);
		recycler.recycle(second);
		assertSame(second, recycler.get());
		assertSame(first, recycler.get());
		assertFalse(recycler.get() == first);
	}
}
