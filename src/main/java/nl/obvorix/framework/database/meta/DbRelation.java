package nl.obvorix.framework.database.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Classes that will be linked with this one.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DbRelation {

	/**
	 * @return The table which will hold the relation fields. (specified by :
	 *         name = "relationField"
	 */
	String relationField();

	/**
	 * @return The factory which will create the linked class. (DbFactoryEnum)
	 */
	int factory();

}
