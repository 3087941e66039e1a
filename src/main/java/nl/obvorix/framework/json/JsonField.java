/*
 * Marks a field to be read from a JSON key by JsonMapper; type picks the getter, and options is a
 * set of bits tested against OPTION_USE_CALLBACK.
 */
package nl.obvorix.framework.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonField {
	public static final int TYPE_INT = 0;
	public static final int TYPE_DOUBLE = 1;
	public static final int TYPE_FLOAT = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_BOOL = 5;
	public static final int TYPE_LONG = 6;
	
	public static final int OPTION_NONE = 0;
	public static final int OPTION_USE_CALLBACK = 2;
	
	int type();
	int options();
	String name();
}
