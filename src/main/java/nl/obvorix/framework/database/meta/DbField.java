package nl.obvorix.framework.database.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation contains the database field information that will be used to
 * automaticly create the database table and build the model objects.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DbField {

	/**
	 * Value meant for defaultValue; marks the column as accepting null.
	 */
	public static final String DEFAULT_NULL = "null";
	public static final String DEFAULT_NOT_NULL = "not null";

	/**
	 * Option flags are bit values, so several can be combined with bitwise OR and tested with AND.
	 */
	public static final int OPTION_NONE = 0x00000000;
	public static final int OPTION_AUTOINCREMENT = 0x00000001;
	public static final int OPTION_USE_CALLBACK = 0x00000002;

	/**
	 * Type codes are plain ordinals, not bits; a field has exactly one.
	 */
	public static final int TYPE_INT = 0;
	public static final int TYPE_DOUBLE = 1;
	public static final int TYPE_FLOAT = 2;
	public static final int TYPE_VARCHAR = 3;
	public static final int TYPE_TEXT = 4;
	public static final int TYPE_BOOL = 5;
	public static final int TYPE_LONG = 6;

	String name();

	int type();

	int options();

	String defaultValue();

}
