package nl.obvorix.framework.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a list field that JsonMapper fills from the JSON array name, one clazz instance per
 * element. Runtime retention is required, because JsonMapper reads it through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonArray {
	Class<?> clazz();
	int options();
	/**
	 * The key of the JSON array in the object being read.
	 */
	String name();
}
