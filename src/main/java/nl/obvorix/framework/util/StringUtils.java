/*
 * isEmpty is true for null and for a string of length zero; a string of spaces is not empty.
 */
package nl.obvorix.framework.util;

public class StringUtils {

	public static final String QUESTION_MARK = "?";
	public static final String AMP = "&";
	public static final String EQUALS = "=";

	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
}
