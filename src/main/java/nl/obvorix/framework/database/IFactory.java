package nl.obvorix.framework.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * One table of a Database: the Database creates, upgrades and clears it through these.
 */
public interface IFactory {

	/**
	 * The Database runs this to create the table named by getTableName.
	 */
	public String getCreateTableStatement();

	public String getTableName();

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
