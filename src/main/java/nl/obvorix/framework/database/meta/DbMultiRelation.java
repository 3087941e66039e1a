package nl.obvorix.framework.database.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Classes that will be linked with this one. (can be multiple)
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DbMultiRelation {

	/**
	 * @return The table which will hold the relation fields. (specified by :
	 *         name = "table"
	 */
	String relationField();

	/**
	 * @return The factory which will create the linked class. (DbFactoryEnum)
	 */
	int factory();

}
