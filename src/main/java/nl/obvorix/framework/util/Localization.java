/*
 * Turns millisecond timestamps into text and text back into timestamps, with the pattern read from
 * a string resource or passed in directly.
 */
package nl.obvorix.framework.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.obvorix.framework.util.debug.Debug;

public class Localization {

	/**
	 * time is in milliseconds since the epoch, formatted by android's DateFormat with the
	 * resource's pattern.
	 */
	public static final CharSequence getDate(Context c, int resIdFormat, long time) {
		String format = c.getResources().getString(resIdFormat);
		return DateFormat.format(format, new Date(time));
	}

	public static final CharSequence getDate(String format, long time) {
		return DateFormat.format(format, new Date(time));
	}

	/**
	 * Returns milliseconds since the epoch, or null after logging when the text does not match the
	 * pattern. An invalid pattern makes the SimpleDateFormat constructor throw
	 * IllegalArgumentException instead.
	 */
	public static final Long parseDateToTimestamp(Context c, String date, int resIdFormat) {
		String format = c.getResources().getString(resIdFormat);
		Long l = null;

		try {
			// Parsed in the device's language and time zone, as getDate writes it.
			Date d = new SimpleDateFormat(format).parse(date);
			l = d.getTime();
		} catch (ParseException e) {
			Debug.e(e);
		}

		return l;
	}
}
