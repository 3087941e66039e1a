package nl.obvorix.framework.util;

public class ArrayUtils {

	public static boolean isEmpty(Object[] array) {
		// Null counts as empty, so callers need no separate null check.
		return array == null || array.length == 0;
	}

	/**
	 * Joins the elements' text with the separator, e.g. {1, 2, 3} and "," give "1,2,3".
	 */
	public static String implode(Object[] array, String separator) {
		StringBuilder sb = new StringBuilder();
		// A null array gives the empty string; null elements print as "null".
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (i > 0) {
					sb.append(separator);
				}
				sb.append(array[i]);
			}
		}
		return sb.toString();
	}
}
