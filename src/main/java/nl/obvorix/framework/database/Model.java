package nl.obvorix.framework.database;

import android.database.Cursor;

import nl.obvorix.framework.cache.object.ICachable;
import nl.obvorix.framework.database.meta.DbField;

public abstract class Model implements Cloneable, ICachable<String> {

	/**
	 * Options bit 1 gives the autoincrement primary key. Being declared on Model, it is the first
	 * column of every table.
	 */
	@DbField(name = FIELD_ID, type = DbField.TYPE_INT, options = DbField.OPTION_AUTOINCREMENT, defaultValue = DbField.DEFAULT_NOT_NULL)
	protected int		id = INVALID_ID;

	// Default value for id. This is when a model is not saved yet.
	public final static int	INVALID_ID	= 0;
	public final static String	FIELD_ID	= "id";

	/**
	 * Callback for a custom database field
	 * 
	 * @param c Cursor that holds the database data
	 * @param cIndex index of the current field in the cursor
	 * @param name Name of the field
	 * @param type Type of the field
	 */
	public void setDataCallback(Cursor c, int cIndex, String name, int type) {

	}

	/**
	 * This is a shallow copy: reference fields of the template are shared by all clones.
	 */
	@Override
	protected Model clone() throws CloneNotSupportedException {
		return (Model) super.clone();
	}

	/**
	 * @return Unique identifier
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set unique identifier
	 * 
	 * @param id id of the model in the database
	 */
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getCacheId() {
		return String.valueOf(id);
	}
}
