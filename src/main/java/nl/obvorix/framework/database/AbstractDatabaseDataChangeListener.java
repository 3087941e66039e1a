package nl.obvorix.framework.database;

/**
 * Told of changes to a table it was registered for with Database.addDatabaseDataChangeListener.
 */
public abstract class AbstractDatabaseDataChangeListener {

	/**
	 * @param type 1 for an insert or update, 2 for a delete, 3 for other SQL
	 */
	public abstract void notify(int type);
}
