package nl.obvorix.framework.util;

import android.os.Looper;

public class ThreadUtil {

	/**
	 * Refuses a call on the UI thread: blocking work such as database access has to run in a
	 * background task.
	 */
	public static void checkIfRunInBackground() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("This call must run on a background thread, not on the UI thread");
		}
	}
}
