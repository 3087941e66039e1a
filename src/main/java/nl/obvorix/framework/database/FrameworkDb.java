/*
 * Declares the framework database, named framework at version 1, and adds the path prediction
 * table after the base class's tables.
 */
package nl.obvorix.framework.database;

import android.content.Context;

import java.util.List;

import nl.obvorix.framework.prediction.path.PathDbFactory;

public class FrameworkDb extends Database {

	public final static String			DB_NAME					= "framework";
	protected static int				FACTORY_INDEX			= 0;
	/**
	 * The post-increment gives this constant 0 and leaves FACTORY_INDEX at 1.
	 */
	public final static int				FACTORY_PATH_PREDICTION	= FACTORY_INDEX++;

	public FrameworkDb(Context context) {
		super(DB_NAME, 1, context);
	}

	@Override
	public void initTables(List<IFactory> tables) {
		super.initTables(tables);

		tables.add(new PathDbFactory(this));
	}

}
