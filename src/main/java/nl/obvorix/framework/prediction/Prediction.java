/*
 * Base for a learned-frequency table: a subclass declares its own columns and types, and each call
 * to learn either inserts that combination of values with a count of one or increments the count
 * of the matching row. The declared columns are cached, with four internal columns added, and from
 * them getCreateTableStatement builds the CREATE TABLE SQL. getMostPopulair reads back the counts
 * for a set of values in one column, highest first, each with its share of the top count. Every
 * query in the class is built by formatting names and values into SQL text, and cursors are handed
 * to the application's background manager instead of being closed here.
 */
package nl.obvorix.framework.prediction;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.database.Database;
import nl.obvorix.framework.database.IFactory;
import nl.obvorix.framework.util.ArrayUtils;
import nl.obvorix.framework.util.TimeUtils;
import nl.obvorix.framework.util.debug.Debug;

/**
 * A prediction table that counts how often each learned combination of values is seen,
 * so predictions can be queried from it.
 */
public abstract class Prediction implements IFactory {
    /**
     * Internal column name.
     */
    protected static final String COLUMN_ID = "id";
    /**
     * Internal column name.
     */
    protected static final String COLUMN_COUNT = "count";
    /**
     * Internal column name.
     */
    protected static final String COLUMN_MODIFIED_TIME = "mod_time";
    /**
     * Internal column name.
     */
    protected static final String COLUMN_CREATION_TIME = "cr_time";

    private static final String SQL_TYPE_VARCHAR = "VARCHAR";
    private static final String SQL_TYPE_INTEGER = "INTEGER";
    private static final String SQL_TYPE_REAL = "REAL";

    private static final String COMMA_SPACE = ", ";

    /**
     * The name of the table this prediction refers to.
     */
    private String tableName;

    /**
     * The entire prediction structure
     */
    private Map<String, DATA_TYPES> predictionStructure;
    /**
     * Shared with subclasses, and used here for every query, update and insert on tableName.
     */
    protected Database db;

    public Prediction(String tableName, Database db) {
        super();
        this.tableName = tableName;
        this.db = db;
    }

    @Override
    public String getTableName() {
        return this.tableName;
    }

    /**
     * Builds the column map only once: on first use it takes the subclass's map and adds id, count
     * and the two time columns to that same map, so later calls get the cached copy with all four
     * included.
     */
    private Map<String, DATA_TYPES> getOptimizedPredictionStructure() {
        if (predictionStructure == null) {
            predictionStructure = getPredictionStructure();
            predictionStructure.put(COLUMN_ID, DATA_TYPES.INT);
            predictionStructure.put(COLUMN_COUNT, DATA_TYPES.INT);
            predictionStructure.put(COLUMN_CREATION_TIME, DATA_TYPES.INT);
            predictionStructure.put(COLUMN_MODIFIED_TIME, DATA_TYPES.INT);
        }
        return predictionStructure;
    }

    @Override
    public String getCreateTableStatement() {
        StringBuilder sb = new StringBuilder();
        // The table name is double-quoted, so it may contain characters that are not allowed in a
        // bare SQL name.
        sb.append("CREATE  TABLE \"" + getTableName() + "\"");

        Set<String> structure = getOptimizedPredictionStructure().keySet();

        if (structure.size() > 0) {
            sb.append(" (");

            // Columns come out in the map's iteration order; for a subclass column "player" of
            // type STRING this gives ( "player" VARCHAR, "id" INTEGER PRIMARY KEY AUTOINCREMENT
            // NOT NULL, ... ).
            for (String column : structure) {
                if (column.equals(COLUMN_ID)) {
                    sb.append(" \"" + column + "\" " + getCorrectSQLType(getOptimizedPredictionStructure().get(column)) + " PRIMARY KEY  AUTOINCREMENT  NOT NULL,");
                } else {
                    sb.append(" \"" + column + "\" " + getCorrectSQLType(getOptimizedPredictionStructure().get(column)) + ",");
                }
            }
            // Every column is appended with a trailing comma, so the last comma in the text is the
            // one after the final column, and removing it leaves a valid column list.
            sb.replace(sb.lastIndexOf(","), sb.lastIndexOf(",") + 1, "");

            sb.append(")");
        }

        Debug.d(sb.toString());

        return sb.toString();
    }

    /**
     * Get the correct SQL type from a {@link DATA_TYPES} wrapper.
     */
    private String getCorrectSQLType(DATA_TYPES dataType) {
        String returnValue = null;

        // FLOAT and DOUBLE both map to SQLite's REAL storage type; a null argument fails in the
        // switch itself with a NullPointerException.
        switch (dataType) {
            case INT:
                returnValue = SQL_TYPE_INTEGER;
                break;
            case STRING:
                returnValue = SQL_TYPE_VARCHAR;
                break;
            case FLOAT:
                //$FALL-THROUGH$
            case DOUBLE:
                returnValue = SQL_TYPE_REAL;
                break;
            default:
                throw new IllegalStateException("Unsupported type.");
        }
        return returnValue;
    }

    /**
     * Joins every value with AND as an exact match. Strings are escaped with quotes, a null value
     * matches with IS NULL, other values are written as they are.
     */
    private String getWhereStatement(ContentValues values) {
        Set<Map.Entry<String, Object>> entries = values.valueSet();

        StringBuilder sb = new StringBuilder();

        // Example: values player="Bob" and level=3 give player = 'Bob' AND level = 3, since
        // sqlEscapeString wraps a string in single quotes and doubles any single quote inside it;
        // the order follows the ContentValues iteration.
        for (Map.Entry<String, Object> entry : entries) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            if (entry.getValue() instanceof String) {
                sb.append(entry.getKey() + " = " + DatabaseUtils.sqlEscapeString((String) entry.getValue()));
            } else if (entry.getValue() == null) {
                sb.append(entry.getKey() + " IS NULL");
            } else {
                sb.append(entry.getKey() + " = " + entry.getValue());
            }
        }
        return sb.toString();
    }

    private boolean recordExists(ContentValues values) {
        Cursor c = null;
        try {
            // Only the row count is used, so selecting just the id column is enough.
            c = db.rawQuery(String.format("SELECT %s from %s where %s", COLUMN_ID, tableName, getWhereStatement(values)), null);
            return c.getCount() > 0;
        } finally {
            // Runs in finally so the cursor is handed over even if counting fails; c is still null
            // here when rawQuery itself throws.
            Application.getBackgroundManager().addCursor(c);
        }
    }

    /**
     * This method will be called to learn. It keeps count of how often the given
     * combination of values is seen.
     */
    protected void learn(ContentValues values) {
        // Read once so that on insert the creation and modified times are the same second.
        int timeInSec = TimeUtils.currentTimeSec();

        // The existence check and the following write are separate statements, so the count is
        // correct only while no other writer changes this row in between.
        if (recordExists(values)) {
            // The count is incremented by SQL itself rather than read and written back; the WHERE
            // clause matches on every value given, so only the exact combination is updated.
            db.execSQL(String.format("UPDATE %s SET %s = %s+1, %s = %s WHERE %s", tableName, COLUMN_COUNT, COLUMN_COUNT, COLUMN_MODIFIED_TIME, timeInSec, getWhereStatement(values)), tableName);
        } else {
            // record it
            values.put(COLUMN_COUNT, 1);
            // These puts come after recordExists and the WHERE clause were built, so they are
            // never part of the match; they are added to the caller's ContentValues object itself.
            values.put(COLUMN_CREATION_TIME, timeInSec);
            values.put(COLUMN_MODIFIED_TIME, timeInSec);
            db.insert(tableName, null, values);
        }
    }

    /**
     * Use the given strategy to query a prediction.
     */
    public PredictionResult query(IPredictionStrategy strategy, String resultColumnName, List<PredictionCondition<?>> conditions) {
        // Passes only the column name and conditions; the strategy is not given this prediction.
        return strategy.query(resultColumnName, conditions);
    }

    /**
     * Returns the given values of the result column ordered by how often they were seen, each with
     * its count and its percentage relative to the most popular one.
     */
    public List<MostPopulairPredictionResult<?>> getMostPopulair(String resultColumnName, List<Object> values) {
        // The type comes from the subclass's own column map, so resultColumnName must be one of
        // its declared columns rather than an internal one.
        DATA_TYPES type = getPredictionStructure().get(resultColumnName);

        if (values.size() == 0) {
            throw new IllegalArgumentException("values should contain actual values: values.size = " + values.size());
        }

        String valuesQueryPart;
        // Only the first element is checked for being a String; when it is and the column is
        // STRING, every element is converted with String.valueOf and quoted, otherwise all values
        // are joined unquoted.
        if (type == DATA_TYPES.STRING && values.get(0) instanceof String) {
            Object[] escapedValues = new Object[values.size()];
            for (int i = 0; i < escapedValues.length; i++) {
                escapedValues[i] = DatabaseUtils.sqlEscapeString(String.valueOf(values.get(i)));
            }
            valuesQueryPart = ArrayUtils.implode(escapedValues, COMMA_SPACE);
        } else {
            // Non-string values are written with their string form, so numbers appear as plain SQL
            // literals.
            valuesQueryPart = ArrayUtils.implode(values.toArray(), COMMA_SPACE);
        }
        List<MostPopulairPredictionResult<?>> returnList = new ArrayList<MostPopulairPredictionResult<?>>();

        Cursor c = null;
        MostPopulairPredictionResult<?> mppr = null;

        try {
            // The subquery takes the highest count among the requested values, cast to FLOAT so
            // the division is not integer division; with counts 6 and 3 the rows come back as 6
            // with pct 1.0, then 3 with pct 0.5. Values that were never learned produce no row and
            // are absent from the result.
            c = db.rawQuery(String.format("select %1$s, %2$s, %2$s/(SELECT MAX(CAST(%2$s as FLOAT)) FROM %3$s where %1$s in (%4$s) ORDER BY %2$s DESC) AS pct FROM %3$s where %1$s in (%4$s) ORDER BY %2$s DESC", resultColumnName, COLUMN_COUNT, tableName, valuesQueryPart), null);
            c.moveToFirst();

            // An empty cursor gives zero iterations and an empty list.
            int count = c.getCount();

            for (int i = 0; i < count; i++) {
                // Picks the cursor getter that matches the column type, so the result's value is
                // an Integer, String, Float or Double.
                switch (type) {
                    case INT:
                        int resultColumnIdInt = c.getInt(0);
                        mppr = new MostPopulairPredictionResult<Integer>(c.getInt(1), c.getFloat(2), resultColumnIdInt);
                        break;
                    case STRING:
                        String resultColumnIdString = c.getString(0);
                        mppr = new MostPopulairPredictionResult<String>(c.getInt(1), c.getFloat(2), resultColumnIdString);
                        break;
                    case FLOAT:
                        float resultColumnIdFloat = c.getFloat(0);
                        mppr = new MostPopulairPredictionResult<Float>(c.getInt(1), c.getFloat(2), resultColumnIdFloat);
                        break;
                    case DOUBLE:
                        double resultColumnIdDouble = c.getDouble(0);
                        mppr = new MostPopulairPredictionResult<Double>(c.getInt(1), c.getFloat(2), resultColumnIdDouble);
                        break;
                }
                returnList.add(mppr);
                c.moveToNext();
            }

        } finally {
            // Handed over in finally, whether the rows were read or an exception was thrown.
            Application.getBackgroundManager().addCursor(c);
        }

        return returnList;
    }

    /**
     * Each prediction holds a number of columns (and their respective {@link DATA_TYPES}).
     * @return the prediction's columns mapped to their types
     */
    public abstract Map<String, DATA_TYPES> getPredictionStructure();

    public enum DATA_TYPES {
        INT, STRING, FLOAT, DOUBLE;
    }
}
