/*
 * Adjusts timestamps by today's daylight-saving offset and reads the clock in whole seconds.
 */
package nl.obvorix.framework.util;

import java.util.Calendar;

public class TimeUtils {

	/**
	 * Adds the default calendar's current DST offset in milliseconds, e.g. 3600000 during summer
	 * time, or 0 otherwise.
	 */
	public static final long getCorrectedTimeStamp(long timestamp) {
		return timestamp + Calendar.getInstance().get(Calendar.DST_OFFSET);
	}

	public static final int currentTimeSec() {
		return (int)(System.currentTimeMillis()/1000);
	}
}
