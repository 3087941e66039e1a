/*
 * Runs queued tasks one after another on this thread, forever. Each task is taken from the shared
 * queue, registered with the background manager under the current thread, and then run. A runtime
 * exception from a task, or an interrupt while waiting, is logged and the loop goes on.
 */
package nl.obvorix.framework.threading;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.util.LinkedBlockingQueue;
import nl.obvorix.framework.util.debug.Debug;

public class CustomRunnablePoolWorker extends PoolWorker<CustomRunnable> {

	public CustomRunnablePoolWorker(LinkedBlockingQueue<CustomRunnable> queue, String name) {
		super(queue, name);
	}

	@Override
	public void run() {
		while(true) {
			try {
				CustomRunnable task = queue.take();
				Application.getBackgroundManager().registerTask(Thread.currentThread(), task);
				task.run();
			}catch(RuntimeException e) {
				// Catch runtime exceptions and forget them so thread is not killed
				Debug.e("An unchecked exception occured while running a task", e);
			}catch(InterruptedException e2) {
				Debug.e("The thread was interrupted", e2);
			}
		}
	}
}
