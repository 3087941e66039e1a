package nl.obvorix.framework.util;

import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts pairs by their key text, ascending; the keys are compared in lower case of the given
 * locale.
 */
public class KeyValuePairComparableAsc implements Comparator<KeyValuePair<String, ?>> {

	private final Locale locale;

	public KeyValuePairComparableAsc(Locale locale) {
		this.locale = locale;
	}

	@Override
	public int compare(KeyValuePair<String, ?> lhs, KeyValuePair<String, ?> rhs) {
		// String.valueOf turns a null key into "null", so a null key sorts as that text instead of
		// throwing.
		return String.valueOf(lhs.key).toLowerCase(locale).compareTo(String.valueOf(rhs.key).toLowerCase(locale));
	}
}
