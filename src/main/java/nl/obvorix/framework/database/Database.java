/*
 * Wraps an SQLiteOpenHelper so that reads and writes on named tables go through synchronized
 * methods. These methods log the SQL when database debug mode is on, catch and log exceptions, and
 * tell per-table listeners about changes. A subclass fills the factory list in initTables, which
 * the constructor calls; onCreate, onUpgrade and clearDatabase then walk that list in order.
 * Insert and update report change type 1, delete type 2 and execSQL type 3 to the listeners
 * registered for that table in a static map. Between holdNotifications and releaseNotifications
 * those reports are queued with duplicates dropped, then sent on release.
 */
package nl.obvorix.framework.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.util.KeyValuePair;
import nl.obvorix.framework.util.ThreadUtil;
import nl.obvorix.framework.util.debug.Debug;

/**
 * Class to handle the database
 * 
 */
public abstract class Database extends SQLiteOpenHelper {
    /**
     * Keyed by table name only, so listeners hear changes to a table of that name from any
     * Database instance. The add, remove and notify methods guard it with the Database class lock.
     */
    public static final Map<String, ArrayList<AbstractDatabaseDataChangeListener>> databaseListeners = new HashMap<String, ArrayList<AbstractDatabaseDataChangeListener>>();
    /**
     * Filled once by initTables during construction. List order sets the order of the create,
     * upgrade and clear steps and the index that getFactory uses.
     */
    private List<IFactory> factories;
    private String dbName;

    public Database(String dbName, int dbVersion, Context context) {
        super(context, dbName, null, dbVersion);
        this.dbName = dbName;

        // The field has no initializer, so it is still null here and initTables runs once, on a
        // fresh empty list.
        if (this.factories == null) {
            this.factories = new ArrayList<IFactory>();
            initTables(factories);
        }
    }

    @Override
    public String getDatabaseName() {
        return dbName;
    }

    /**
     * Returns the affected row count, or 0 if the delete throws. Listeners get type 2 after any
     * delete that does not throw, even one that removed no rows.
     */
    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        ThreadUtil.checkIfRunInBackground();
        if (Application.isDebugModeDatabaseEnabled()) {
            if (whereClause != null && whereArgs != null) {
                Debug.printArray(whereArgs, "whereArgs");
                String query = String.format("delete %s whereClause %s | whereArgs = %s", table, whereClause,
                        whereArgs);
                Debug.d("query3=" + query + " current thread=" + Thread.currentThread().getName());
            } else {
                String query = String.format("delete %s", table, whereClause);
                Debug.d("query3=" + query + " current thread=" + Thread.currentThread().getName());
            }
        }
        int returnValue = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            returnValue = db.delete(table, whereClause, whereArgs);
            if (Application.isDebugModeDatabaseEnabled()) {
                Debug.d("returnValue=" + returnValue);
            }
            notifyDatabaseDataChange(table, 2);
        } catch (Exception e) {
            Debug.e("Unable to delete from table", e);
        }

        return returnValue;
    }

    /**
     * Queries with a limit are built as a raw query string with the limit
     * placed at the end
     */
    public synchronized Cursor query(String table,
            String[] columns,
            String selection,
            String groupBy,
            String having,
            String orderBy,
            String limit) {

        ThreadUtil.checkIfRunInBackground();
        if (Application.isDebugModeDatabaseEnabled()) {
            String qSelect = getQueryPart("SELECT", getSelectString(columns));
            String qFrom = getQueryPart("FROM", table);
            String qWhere = getQueryPart("WHERE", selection);
            String qGroupBy = getQueryPart("GROUP BY", groupBy);
            String qHaving = getQueryPart("HAVING", having);
            String qOrderBy = getQueryPart("ORDER BY", orderBy);
            String qLimit = getQueryPart("LIMIT", limit);
            String query = String.format("%s%s%s%s%s%s%s", qSelect, qFrom, qWhere, qGroupBy, qHaving, qOrderBy, qLimit);
            Debug.d("query2=" + query);
        }

        Cursor cursor = null;

        // Without a limit the framework query is used with distinct false; with a limit, limitFix
        // builds the SQL as text. Neither branch passes selection arguments, so the selection must
        // carry its values inline.
        if (limit == null) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                cursor = db.query(false, table, columns, selection, null, groupBy, having, orderBy, null);
            } catch (Exception e) {
                Debug.e(e);
            }
        } else {
            try {
                cursor = limitFix(table, columns, selection, groupBy, having, orderBy, limit);
            } catch (Exception e) {
                Debug.e(e);
            }
        }

        // Null when the query threw; a returned cursor belongs to the caller, who must close it.
        return cursor;
    }

    public synchronized Cursor rawQuery(String sql, String... selectionArgs) {
        ThreadUtil.checkIfRunInBackground();
        if (Application.isDebugModeDatabaseEnabled()) {
            Debug.d("query1=" + sql + " | selectionArgs=" + Arrays.toString(selectionArgs));
            Debug.printArray(selectionArgs, "raw query selectionArgs");
        }

        Cursor cursor = null;
        try {
            // Uses the writable handle, unlike the query methods, so the SQL may also change data,
            // but no listener is told about it.
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            Debug.e(e);
        }

        return cursor;
    }

    /**
     * Builds the query by hand with the limit at the end and runs it as a raw
     * query
     */
    private synchronized Cursor limitFix(String table,
            String[] columns,
            String selection,
            String groupBy,
            String having,
            String orderBy,
            String limit) {
        ThreadUtil.checkIfRunInBackground();
        String qSelect = getQueryPart("SELECT", getSelectString(columns));
        String qFrom = getQueryPart("FROM", table);
        String qWhere = getQueryPart("WHERE", selection);
        String qGroupBy = getQueryPart("GROUP BY", groupBy);
        String qHaving = getQueryPart("HAVING", having);
        String qOrderBy = getQueryPart("ORDER BY", orderBy);
        String qLimit = getQueryPart("LIMIT", limit);
        // For table items, columns {id, name}, selection qty>0 and limit 5 this gives " SELECT id,
        // name FROM items WHERE qty>0 LIMIT 5", with a leading space from getQueryPart.
        String query = qSelect + qFrom + qWhere + qGroupBy + qHaving + qOrderBy + qLimit;

        Cursor cursor = null;
        try {
            if (Application.isDebugModeDatabaseEnabled()) {
                Debug.d("query4=" + query);
            }
            cursor = getReadableDatabase().rawQuery(query, null);
        } catch (Exception e) {
            Debug.e(e);
        }

        return cursor;
    }

    /**
     * Returns the keyword and the value, each preceded by a space, or an empty string for a null
     * value so that the clause is left out.
     */
    private String getQueryPart(String base, String value) {
        return value != null ? " " + base + " " + value : "";
    }

    public String getSelectString(String[] columns) {
        // Null columns mean all columns, as in SQLiteDatabase.query.
        if (columns == null) {
            return "*";
        }
        StringBuffer queryBuffer = new StringBuffer();
        String separator = "";
        // The separator is empty before the first column and ", " after it, so {a, b, c} becomes
        // "a, b, c" and an empty array becomes an empty string.
        for (String column : columns) {
            queryBuffer.append(String.format("%s%s", separator, column));
            if (separator.length() == 0) {
                separator = ", ";
            }
        }
        return queryBuffer.toString();
    }

    public synchronized Cursor query(String table,
            String[] columns,
            String selection,
            String groupBy,
            String having,
            String orderBy) {

        ThreadUtil.checkIfRunInBackground();
        if (Application.isDebugModeDatabaseEnabled()) {
            String qSelect = getQueryPart("SELECT", getSelectString(columns));
            String qFrom = getQueryPart("FROM", table);
            String qWhere = getQueryPart("WHERE", selection);
            String qGroupBy = getQueryPart("GROUP BY", groupBy);
            String qHaving = getQueryPart("HAVING", having);
            String qOrderBy = getQueryPart("ORDER BY", orderBy);
            String query = String.format("%s%s%s%s%s%s", qSelect, qFrom, qWhere, qGroupBy, qHaving, qOrderBy);
            Debug.d("query=" + query);
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Same as the limited overload without a limit, but with no distinct flag; selection
            // arguments are again null.
            cursor = db.query(table, columns, selection, null, groupBy, having, orderBy);
        } catch (Exception e) {
            Debug.e(e);
        }

        return cursor;
    }

    public synchronized long insert(String table, String nullColumnHack, ContentValues values) {
        ThreadUtil.checkIfRunInBackground();
        if (Application.isDebugModeDatabaseEnabled()) {
            String query = String.format("insert into %s | nullColumnHack = %s | values = %s", table, nullColumnHack,
                    values);
            Debug.d("query=" + query);
        }
        // Stays -1 if the insert throws. SQLiteDatabase.insert also returns -1 on its own failure,
        // and listeners are still told type 1 in that case.
        long insert = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            insert = db.insert(table, nullColumnHack, values);
            notifyDatabaseDataChange(table, 1);
        } catch (Exception e) {
            Debug.e(e);
        }
        return insert;
    }

    public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        ThreadUtil.checkIfRunInBackground();
        if (Application.isDebugModeDatabaseEnabled()) {
            String query = String.format("update %s | whereClause =  %s | values = %s | whereArgs = %s", table,
                    whereClause, values, whereArgs);
            Debug.printArray(whereArgs, "whereArgs");
            Debug.d("query = " + query);
        }
        int update = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            update = db.update(table, values, whereClause, whereArgs);
            // Update reports type 1, the same code as insert, so listeners cannot tell the two
            // apart.
            notifyDatabaseDataChange(table, 1);
        } catch (Exception e) {
            Debug.e("Error during sql query", e);
        }
        return update;
    }

    /**
     * The table argument only picks which listeners get type 3; the SQL itself may touch any
     * table.
     */
    public synchronized void execSQL(String sql, String table) {
        ThreadUtil.checkIfRunInBackground();

        if (Application.isDebugModeDatabaseEnabled()) {
            Debug.d("execSQL=" + sql);
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(sql);
            notifyDatabaseDataChange(table, 3);
        } catch (Exception e) {
            Debug.e(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs each factory's create statement in list order, with no catch here, so a failing
        // statement propagates to whoever opened the database.
        for (IFactory factory : factories) {
            db.execSQL(factory.getCreateTableStatement());
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Empty here; subclasses override it to add their factories. It runs inside the superclass
     * constructor, before the subclass's own field initializers have run.
     */
    public void initTables(List<IFactory> factories) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each factory handles its own migration from oldVersion to newVersion, called in list
        // order.
        for (IFactory factory : factories) {
            factory.onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Drops and creates all the current tables again
     */
    public void clearDatabase() {
        // Each table goes through execSQL twice, so unless notifications are held its listeners
        // get type 3 twice. A failing DROP is only logged, and the create still runs.
        for (IFactory factory : factories) {
            execSQL("DROP TABLE " + factory.getTableName(), factory.getTableName());
            execSQL(factory.getCreateTableStatement(), factory.getTableName());
        }
        // Cleared after every table is rebuilt, so cached objects do not outlive the rows they
        // came from.
        Application.getObjectCacheManager().clearAllCaches();
    }

    public <T extends IFactory> T getFactory(int location) {
        T factory = null;
        try {
            // A location below the list size returns that factory cast to the caller's type. Any
            // other location, negative included, is logged and yields null.
            if (location < factories.size()) {
                factory = (T) factories.get(location);
            } else {
                throw new IllegalArgumentException("Wrong factory location provided!");
            }
        } catch (Exception e) {
            Debug.d(e);
        }
        return factory;
    }

    public static synchronized final void addDatabaseDataChangeListener(String tableName,
            AbstractDatabaseDataChangeListener listener) {
        // Creates the table's list on first use. Adding the same listener twice keeps both
        // entries, so it is notified twice per change.
        ArrayList<AbstractDatabaseDataChangeListener> listeners = databaseListeners.get(tableName);
        if (listeners == null) {
            listeners = new ArrayList<AbstractDatabaseDataChangeListener>();
            databaseListeners.put(tableName, listeners);
        }
        listeners.add(listener);
    }

    public static synchronized void removeDatabaseDataChangeListener(String tableName, AbstractDatabaseDataChangeListener listener) {
        ArrayList<AbstractDatabaseDataChangeListener> listeners = databaseListeners.get(tableName);
        if (listeners != null) {
            // Removes one matching entry; the list stays in the map even when it becomes empty.
            listeners.remove(listener);
        }
    }

    public void notifyDatabaseDataChange(String tableName, int type) {
        // While held, the change is queued instead of sent. Listeners run on the calling thread,
        // which for the data methods still holds this instance's lock.
        if (cacheNotifications) {
            cacheNotification(tableName, type);
        } else {
            // A copy taken under the lock, so listeners may be added or removed meanwhile, also by
            // themselves in their callback.
            ArrayList<AbstractDatabaseDataChangeListener> listeners;
            synchronized (Database.class) {
                listeners = databaseListeners.containsKey(tableName) ? new ArrayList<AbstractDatabaseDataChangeListener>(databaseListeners.get(tableName)) : null;
            }
            if (listeners != null) {
                for (AbstractDatabaseDataChangeListener listener : listeners) {
                    listener.notify(type);
                }
            }
        }
    }

    /**
     * Set by holdNotifications and cleared by releaseNotifications. It is per instance, so holding
     * on one Database does not delay another's notifications, even for the same table.
     */
    private boolean cacheNotifications = false;
    private List<KeyValuePair<String, Integer>> cachedNotifications = new ArrayList<KeyValuePair<String, Integer>>();

    private void cacheNotification(String tableName, int type) {
        for (KeyValuePair<String, Integer> kvp : cachedNotifications) {
            // A pending entry with the same table and type turns the new one into a no-op, so
            // three inserts into one table while held yield a single type 1 report.
            if (kvp.value == type && kvp.key.equals(tableName)) {
                return;
            }
        }
        cachedNotifications.add(new KeyValuePair<String, Integer>(tableName, type));
    }

    public void holdNotifications() {
        cacheNotifications = true;
    }

    public void releaseNotifications() {
        // The flag is cleared before the loop so each replayed notification is sent rather than
        // queued again onto the list being iterated. For example, entries (items, 1) and (items,
        // 2) produce one notify(1), then one notify(2), to the items listeners.
        cacheNotifications = false;
        for (KeyValuePair<String, Integer> kvp : cachedNotifications) {
            notifyDatabaseDataChange(kvp.key, kvp.value);
        }
        // Emptied only after every queued report is sent, so the next hold starts with no pending
        // entries.
        cachedNotifications.clear();
    }
}
