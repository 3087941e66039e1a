/*
 * Field annotation kept at runtime so Merger can find, by reflection, the fields it copies.
 */
package nl.obvorix.framework.lang;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MergeField {
	
}
