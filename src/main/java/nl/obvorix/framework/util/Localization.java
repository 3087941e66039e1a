package nl.obvorix.framework.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

import nl.obvorix.framework.util.debug.Debug;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class Localization {

	public static final CharSequence getDate(Context c, int resIdFormat, long time) {
		String format = c.getResources().getString(resIdFormat);
		return DateFormat.format(format, new Date(time));
	}

	public static final CharSequence getDate(String format, long time) {
		return DateFormat.format(format, new Date(time));
	}

	/**
	 * Returns null when the text does not match the resource format, so callers must handle null.
	 */
	public static final Long parseDateToTimestamp(Context c, String date, int resIdFormat) {
		String format = c.getResources().getString(resIdFormat);
		Long l = null;

		try {
			// The format string is used as a pattern for the HTTP date parser, not Android's
			// DateFormat.
			Date d = DateUtils.parseDate(date, new String[]{format});
			l = d.getTime();
		} catch (DateParseException e) {
			Debug.e(e);
		}

		return l;
	}
}
