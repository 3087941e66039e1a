package nl.obvorix.framework.util;

import java.io.Serializable;

/**
 * A key with its value; both fields are public and read directly by the framework.
 */
public class KeyValuePair<K, V> implements Serializable {

	private static final long serialVersionUID = -2735107441853340566L;

	public K key;
	public V value;

	public KeyValuePair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String toString() {
		// Either part may be null and then prints as "null", e.g. "a=null".
		return key + "=" + value;
	}
}
