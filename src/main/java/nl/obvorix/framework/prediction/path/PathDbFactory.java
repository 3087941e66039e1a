/*
 * Persists one row per path journey in the prediction_path table: the path id, the last update
 * time and the number of steps completed. Path calls insert when a journey starts, update for each
 * later step and deleteOldRecords to prune. PathPrediction reads getPrediction, which groups
 * journeys by their step count. Each SQL template is formatted once, with placeholders left in,
 * cached in queryCache under a FUNCTIONS_ key, and filled on every call.
 */
package nl.obvorix.framework.prediction.path;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import nl.obvorix.framework.database.Database;
import nl.obvorix.framework.database.IFactory;

public class PathDbFactory implements IFactory {

	private final static String TABLE_NAME = "prediction_path";
	private final static String COLUMN_ID = "id";
	private final static String COLUMN_PATH_ID = "pathId";
	private final static String COLUMN_LAST_UPDATED = "lastUpdated";
	private final static String COLUMN_STEPS_COMPLETED = "stepsCompleted";
	
	/**
	 * Keys into queryCache, one for each templated query.
	 */
	private final static int FUNCTIONS_DELETE_OLD_RECORDS = 1;
	private final static int FUNCTIONS_GET_PREDICTION = 2;
	private final static int FUNCTIONS_UPDATE = 3;
	/**
	 * Plain HashMap without synchronization; templates are built lazily on first use.
	 */
	private Map<Integer, String> queryCache;
	
	private final Database db;
	
	public PathDbFactory(Database db)
	{
		this.queryCache = new HashMap<Integer, String>();
		this.db = db;
	}

	@Override
	public String getCreateTableStatement() {
		return "CREATE  TABLE \"" + TABLE_NAME + "\" (\"" + COLUMN_ID + "\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, \"" + COLUMN_PATH_ID + "\" VARCHAR, \"" + COLUMN_LAST_UPDATED + "\" LONG, \"" + COLUMN_STEPS_COMPLETED + "\" INTEGER)";
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	/**
	 * 
	 * @param path
	 * @param now
	 * @return The rowId of the newly inserted record.
	 */
	public Long insert(Path path, long now)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_PATH_ID, path.getId());
		values.put(COLUMN_LAST_UPDATED, now);
		// A journey is inserted only when its first step is registered, so the count starts at 1.
		values.put(COLUMN_STEPS_COMPLETED, 1); 
		return this.db.insert(this.getTableName(), null, values);
	}

	public void update(long rowId, long now) {
		String query = this.queryCache.get(FUNCTIONS_UPDATE);
		if(query == null)
		{
			query = String.format(
				"UPDATE %1$s SET %2$s = %2$s+1, %3$s = %4$s WHERE %5$s = %6$s",
				TABLE_NAME,
				COLUMN_STEPS_COMPLETED,
				COLUMN_LAST_UPDATED,
				"%1$s",
				COLUMN_ID,
				"%2$s"
			);
			this.queryCache.put(FUNCTIONS_UPDATE, query);
		}
		// Increments stepsCompleted by one and sets lastUpdated to now for the given row id.
		this.db.execSQL(String.format(query, now, rowId), TABLE_NAME);		
	}

	public Cursor getPrediction(Path path) {
		String query = this.queryCache.get(FUNCTIONS_GET_PREDICTION);
		if(query == null)
		{
			// Produces one row per distinct stepsCompleted value, with the number of journeys at
			// that value; predictPath reads these as columns 0 and 1.
			query = String.format(
				"SELECT %1$s, count(%1$s) as times FROM %2$s WHERE %3$s = \"%4$s\"GROUP BY %1$s",
				COLUMN_STEPS_COMPLETED,
				TABLE_NAME,
				COLUMN_PATH_ID,
				"%1$s"
			);
			this.queryCache.put(FUNCTIONS_GET_PREDICTION, query);
		}
		
		// The path id is spliced into a double-quoted literal rather than bound as an argument.
		return this.db.rawQuery(String.format(query, path.getId()), null);
	}

	public void deleteOldRecords(Path path) {
		String query = this.queryCache.get(FUNCTIONS_DELETE_OLD_RECORDS);
		if(query == null)
		{
			// The first branch deletes every row beyond the newest N by lastUpdated (in SQLite,
			// LIMIT N, -1 means skip N with no upper bound). The second deletes rows among the
			// newest N that are older than the cutoff. Neither branch filters by pathId.
			query = String.format(
				"DELETE FROM %2$s where %1$s in (SELECT %1$s FROM %2$s order by %3$s DESC limit %4$s, -1) OR (%1$s in (SELECT %1$s FROM %2$s order by %3$s DESC limit 0, %4$s) AND %3$s < %5$s) ",
				COLUMN_ID,
				TABLE_NAME,
				COLUMN_LAST_UPDATED,
				"%1$s",
				"%2$s"
			);
			this.queryCache.put(FUNCTIONS_DELETE_OLD_RECORDS, query);
		}
		
		// Fills N with historyMaxRecords and the cutoff with now minus historyMaxMsOld; for
		// example, an age of 3600000 ms removes rows last updated more than an hour ago.
		this.db.execSQL(String.format(query, path.getHistoryMaxRecords(), System.currentTimeMillis() - path.getHistoryMaxMsOld()), null);
	}

}
