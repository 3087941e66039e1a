/*
 * Copies the four values of a DbField annotation into plain public fields, so later code can read
 * them without calling the annotation's methods again.
 */
package nl.obvorix.framework.database.meta;

/**
 * This class is a lightweight copy of the annotation.
 * 
 */
public class DbFieldCached {

	public String defaultValue;

	public String name;

	public int options;

	public int type;

	public static final DbFieldCached newInstance(DbField dbField) {
		DbFieldCached cachedDbField = new DbFieldCached();
		cachedDbField.defaultValue = dbField.defaultValue();
		cachedDbField.name = dbField.name();
		cachedDbField.type = dbField.type();
		cachedDbField.options = dbField.options();
		return cachedDbField;
	}
}
