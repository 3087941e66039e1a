/*
 * Measures named tasks in milliseconds. Each name maps to a Timer holding a list of run segments.
 * startTask creates or resumes a timer, stopTask closes its current segment, and print reports
 * each task's segments and totals. An android instruction counter starts on construction, and its
 * figures join the printout when collect succeeds. Stopping or resuming a name that was never
 * started fails with a NullPointerException from the map lookup.
 */
package nl.obvorix.framework.util.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeLogger {

	private android.os.Debug.InstructionCount icount;

	private Map<String, Timer> timers;

	public TimeLogger() {
		icount = new android.os.Debug.InstructionCount();
		icount.resetAndStart();
		timers = new HashMap<String, Timer>();
	}

	/**
	 * Starting a task that is still running throws IllegalStateException from resume.
	 */
	public void startTask(String task) {
		if(timers.containsKey(task)) {
			resumeTask(task);
		}else {
			timers.put(task, new Timer());
		}
		Debug.d(String.format("%s | STARTED", task));
	}

	public void stopTask(String task) {
		timers.get(task).stop();
	}

	public void resumeTask(String task) {
		timers.get(task).resume();
	}

	/**
	 * Reading a timer stops it, so printing closes every running segment. The grand total adds up
	 * each task's total, and tasks appear in the HashMap's unspecified order.
	 */
	public void print() {
		int totalTime = 0;
		for(String task : timers.keySet()) {
			Timer timer = timers.get(task);

			Debug.d(String.format("%s = %sms", task, timer.getRunTimesSummary()));

			Debug.d(String.format("%s total = %sms", task, timer.getTotalRuntime()));

			totalTime += timer.getTotalRuntime();
		}

		Debug.d(String.format("Total = %sms", totalTime));

		if(icount.collect()) {
			Debug.d(String.format("Total instructions executed = %s", icount.globalTotal()));
			Debug.d(String.format("Method invocations = %s", icount.globalMethodInvocations()));
		}
	}

	/**
	 * While a segment is open, state is STATE_RUNNING and start holds that segment's start time.
	 * runTimes keeps the lengths of closed segments.
	 */
	private class Timer {

		public static final int STATE_RUNNING = 1;
		public static final int STATE_STOPPED = 2;

		private int state;
		private long start;
		private List<Long> runTimes;

		/**
		 * A new timer runs at once: reset empties the history, its stop does nothing because state
		 * is already stopped, and resume opens the first segment.
		 */
		public Timer() {
			state = STATE_STOPPED;
			reset();
			resume();
		}

		/**
		 * Produces text such as "1: 250  |  2: 40  |  Total: 290".
		 */
		public String getRunTimesSummary() {
			stop();

			StringBuffer strBuffer = new StringBuffer();
			long total = 0;
			for(int i=0; i<runTimes.size(); i++) {
				strBuffer.append(String.format("%s: %s  |  ", i+1, runTimes.get(i)));
				total += runTimes.get(i);
			}
			strBuffer.append("Total: " + total);

			return strBuffer.toString();
		}

		public long getTotalRuntime() {
			stop();

			long total = 0;
			for(int i=0; i<runTimes.size(); i++) {
				total += runTimes.get(i);
			}

			return total;
		}

		/**
		 * Only a running timer records a segment, so stopping twice adds nothing. For example,
		 * resumed at 1000 and stopped at 1250 adds 250.
		 */
		public void stop() {
			if(state == STATE_RUNNING) {
				runTimes.add(System.currentTimeMillis()-start);
				start = -1;
			}
			state = STATE_STOPPED;
		}

		public void resume() {
			if(state != STATE_STOPPED) {
				throw new IllegalStateException("Could not resume because task is not running!");
			}
			start = System.currentTimeMillis();
			state = STATE_RUNNING;
		}

		public void reset() {
			runTimes = new ArrayList<Long>();
			stop();
		}
	}
}
