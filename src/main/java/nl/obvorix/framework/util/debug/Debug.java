/*
 * Logs through android.util.Log only when the application's debug mode is on. Each message is
 * tagged with its level and the class and line of the calling code. Printing helpers dump lists,
 * maps, arrays and an object's fields by calling p or d, which feed the private log method. The
 * error overloads also print stack traces to standard error, whether or not debug mode is on.
 */
package nl.obvorix.framework.util.debug;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.util.ArrayUtils;

public class Debug {

	private Debug() {
	}

	@Deprecated
	public static void pf(String format, Object... msgs) {
		// String.format fills in the arguments before the text is logged at debug level.
		d(String.format(format, msgs));
	}

	public static <T> void printList(List<T> v, String identifier) {
		if (Application.isDebugModeEnabled()) {
			Debug.p("----------printList----------");
			Debug.p("Identifier = " + identifier);
			Debug.p("Size = " + v.size());
			for (T object : v) {
				Debug.p("Object = " + object);
			}
			Debug.p("-------------------------------");
		}
	}

	public static <T1, T2> void printMap(Map<T1, T2> h, String identifier) {
		if (Application.isDebugModeEnabled()) {
			Debug.p("----------printMap----------");
			Debug.p("Identifier = " + identifier);
			if(h == null) {
				Debug.p("map = null");
			}else {
				Debug.p("Size = " + h.size());
				for (Map.Entry<T1, T2> entry : h.entrySet()) {
					Debug.p(entry.getKey() + " = " + entry.getValue());
				}
			}
			Debug.p("-------------------------------");
		}
	}

	/**
	 * Nothing is printed when ArrayUtils.isEmpty reports the array empty.
	 */
	public static void printArray(Object[] objs, String identifier) {
		if (!ArrayUtils.isEmpty(objs) && Application.isDebugModeEnabled()) {
			Debug.p("----------printArrayList----------");
			Debug.p("Identifier = " + identifier);
			Debug.p("Size = " + objs.length);
			for (int i = 0; i < objs.length; i++) {
				Debug.p("Object1 = " + objs[i]);
			}
			Debug.p("-------------------------------");
		}
	}

	/**
	 * Produces tags like "[DEBUG] [some.pkg.Caller at #42]".
	 */
	private static String getTag(StackTraceElement element, String type) {
		return "[" + type + "] [" + element.getClassName() + " at #"
				+ element.getLineNumber() + "]";
	}

	/**
	 * logType must be one of the android.util.Log level constants, otherwise
	 * IllegalArgumentException is thrown. With debug mode off nothing happens, not even the null
	 * check.
	 */
	private static void log(int logType, Object obj) {
		if(Application.isDebugModeEnabled()) {
			Throwable t = new Throwable();
			// Frame 0 is log, frame 1 the public wrapper such as e or d, and frame 2 the code that
			// called that wrapper. When printList or printObject call p or d, that frame lies
			// inside Debug itself.
			StackTraceElement element = t.getStackTrace()[2];
			if(obj == null) {
				Log.e(getTag(element, "ERROR"), "obj is empty, skipping");
				throw new IllegalArgumentException();
			}

			if (!ArrayUtils.isEmpty(t.getStackTrace()) && t.getStackTrace().length > 2) {
				switch(logType) {
				// ASSERT messages go out at debug priority; only the tag says ASSERT.
				case Log.ASSERT:
					Log.d(getTag(element, "ASSERT"), obj.toString());
					break;
				case Log.DEBUG:
					Log.d(getTag(element, "DEBUG"), obj.toString());
					break;
				case Log.ERROR:
					Log.e(getTag(element, "ERROR"), obj.toString());
					break;
				case Log.INFO:
					Log.i(getTag(element, "INFO"), obj.toString());
					break;
				case Log.VERBOSE:
					Log.v(getTag(element, "VERBOSE"), obj.toString());
					break;
				case Log.WARN:
					Log.w(getTag(element, "WARN"), obj.toString());
					break;
				default:
					throw new IllegalArgumentException("The log type you provided is not valid. Please check android.util.Log for log type suggestions.");
				}
			}
		}
	}

	public static void e(Object obj) {
		log(Log.ERROR, obj);
	}

	public static void w(Object obj) {
		log(Log.WARN, obj);
	}

	/**
	 * The exception reaches the log through its toString, and its full stack trace goes to
	 * standard error.
	 */
	public static void e(Exception ex) {
		log(Log.ERROR, ex);
		ex.printStackTrace();
	}

	/**
	 * Only msg reaches the log; the exception's trace goes to standard error.
	 */
	public static void e(String msg, Exception ex) {
		log(Log.ERROR, msg);
		ex.printStackTrace();
	}

	public static void d(Object obj) {
		log(Log.DEBUG, obj);
	}

	/**
	 * Rejects null even when debug mode is off, then logs at debug level with a "[print] " prefix.
	 */
	public static void p(Object obj) {
		if(obj == null) {
			throw new IllegalArgumentException("msg is empty, skipping");
		}
		log(Log.DEBUG, "[print] " + obj);
	}

	public static void printObject(Object obj) {

		// Only fields declared on the object's own class are shown, not inherited ones; null has
		// none.
		Field[] fields = obj == null ? new Field[0] : obj.getClass().getDeclaredFields();
		Debug.d("--------------------------------------------");
		Debug.d("Object == " + obj);
		// Each field, private ones included, is made accessible just for the read. List-valued
		// fields are expanded by printing each element the same way.
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				Object value = field.get(obj);
				Debug.d(field.getType() + " " + field.getName() + " = " + value);
				if (value instanceof List<?>) {
					for (Object listItem : (List<?>) value) {
						printObject(listItem);
					}
				}
				field.setAccessible(false);
			} catch (IllegalArgumentException e) {
				e(e);
			} catch (IllegalAccessException e) {
				e(e);
			}
		}
		Debug.d("--------------------------------------------");
	}

	public static void printObjects(List<Object> objects) {
		for (Object object : objects) {
			printObject(object);
		}
	}

	/**
	 * Runs "logcat -d", which dumps the current log buffer and exits, and joins its lines with the
	 * platform line separator. On an IOException it returns whatever was read so far, possibly
	 * nothing.
	 */
	public static String getLogcatInfo() {
		String eol = System.getProperty("line.separator");
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();

		try {
			Process process = Runtime.getRuntime().exec("logcat -d");

			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append(eol);
			}
			process.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally also covers a failed read; an error on close is ignored.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}
}
