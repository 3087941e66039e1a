/*
 * Maps the DbField-annotated fields of a Model subclass to one SQLite table by reflection, and
 * turns rows back into models. The constructor walks the model's class chain once and caches each
 * column field and each relation field. The SQL text, the SELECT list and the cursor reads all
 * follow that one field order, so column i of a cursor fills field i. Rows become models through
 * the object cache manager, which hands back an existing instance for a row's id before emptyModel
 * is cloned. save picks insert or update from whether the id is still INVALID_ID.
 */
package nl.obvorix.framework.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.database.meta.DbField;
import nl.obvorix.framework.database.meta.DbFieldCached;
import nl.obvorix.framework.database.meta.DbRelation;
import nl.obvorix.framework.database.meta.DbRelationCached;
import nl.obvorix.framework.util.ArrayUtils;
import nl.obvorix.framework.util.KeyValuePair;
import nl.obvorix.framework.util.debug.Debug;

public abstract class Factory<MODEL extends Model> implements IFactory {

	protected Database						db;
	protected final static int				FUNCTIONS_BEGIN_COUNTER	= 100;

	private HashMap<DbRelationCached, Field>	dbRelationMap;
	private ArrayList<KeyValuePair<Field, DbFieldCached>>	dbFieldList;
	private String[]						columnList;
	private String							tableName;

	private Map<Integer, String>			queryCache			= new HashMap<Integer, String>();

	/**
	 * Prototype for every new row model, and the class used both for the field walk and as the
	 * cache lookup key.
	 */
	private MODEL		emptyModel;

	public static final int	FUNCTIONS_GETBYID			= 1;
	public static final int	FUNCTIONS_GETALL			= 2;
	public static final int	FUNCTIONS_GETRANDOMRECORD	= 3;
	public static final int	FUNCTIONS_GETBYIDS			= 4;

	protected Factory(String tableName, MODEL emptyModel, Database db) {
		this.tableName = tableName;
		this.emptyModel = emptyModel;
		this.db = db;

		this.dbFieldList = new ArrayList<KeyValuePair<Field, DbFieldCached>>();
		this.dbRelationMap = new HashMap<DbRelationCached, Field>();

		// Must run before any query is built, since columnList and dbFieldList start empty.
		loadFields();
	}

	/**
	 * @return query to create the table based on the fields in the class that are annotated
	 *         by DbField
	 */
	@Override
	public String getCreateTableStatement() {

		// Example: id (INT, autoincrement, DEFAULT_NOT_NULL) and name (VARCHAR, DEFAULT_NULL) give
		// CREATE TABLE "t" ("id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "name" VARCHAR(255)
		// ), where each empty part still adds a space; with no fields, no parentheses are written.
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE \"").append(getTableName()).append("\"");
		for (int i = 0; i < dbFieldList.size(); i++) {
			KeyValuePair<Field, DbFieldCached> kvp = dbFieldList.get(i);
			DbFieldCached dbField = kvp.value;

			sb.append(" ");

			if (i == 0)
				sb.append("(");

			// check if the current field is the primary key/id
			String pKey = "";
			// The primary key is chosen by column name alone, so only the field named FIELD_ID
			// gets it, whatever its options.
			if (dbField.name.equals(Model.FIELD_ID)) {
				pKey = "PRIMARY KEY";
			}
			// check if the field can be autoincremented
			String autoIncrement = "";
			if ((dbField.options & DbField.OPTION_AUTOINCREMENT) == DbField.OPTION_AUTOINCREMENT) {
				autoIncrement = "AUTOINCREMENT";
			}

			String defaultValue = dbField.defaultValue;

			// The two DEFAULT_* markers are matched by equals; any other value becomes a quoted
			// literal, e.g. 0 gives default '0'.
			if (dbField.defaultValue.equals(DbField.DEFAULT_NULL)) {
				defaultValue = "";
			} else if (dbField.defaultValue.equals(DbField.DEFAULT_NOT_NULL)) {
				defaultValue = "NOT NULL";
			} else {
				defaultValue = String.format("default '%s'", defaultValue);
			}

			// add the column definition to the query
			sb.append(String.format("\"%s\" %s %s %s %s", dbField.name, getType(dbField.type),
					pKey, autoIncrement, defaultValue));

			if (i == dbFieldList.size() - 1)
				sb.append(")");
			else
				sb.append(",");
		}

		return sb.toString();
	}

	/**
	 * Converts field type to database equivalent
	 * 
	 * @param dbFieldType field type
	 * @return database field string
	 */
	private String getType(int dbFieldType) {
		String s;

		switch (dbFieldType) {
		case DbField.TYPE_DOUBLE:
			s = "DOUBLE";
			break;
		case DbField.TYPE_FLOAT:
			s = "FLOAT";
			break;
		case DbField.TYPE_TEXT:
			s = "TEXT";
			break;
		case DbField.TYPE_INT:
			s = "INTEGER";
			break;
		case DbField.TYPE_BOOL:
			s = "BOOLEAN";
			break;
		case DbField.TYPE_VARCHAR:
			s = "VARCHAR(255)";
			break;
		case DbField.TYPE_LONG:
			// Long fields use a VARCHAR(64) column, while fillDbFields reads them with getLong and
			// ContentValues stores a long.
			s = "VARCHAR(64)";
			break;
		default:
			throw new IllegalArgumentException("Could not convert dbFieldType to a sqlite database type");
		}

		return s;
	}

	/**
	 * Pushes the class and then each superclass up to Model; this ends because MODEL extends
	 * Model.
	 */
	private void fillClassStack(Stack<Class<?>> classes, Class<?> clazz) {
		classes.add(clazz);

		if (Model.class != clazz) {
			fillClassStack(classes, clazz.getSuperclass());
		}
	}

	/**
	 * Loads up all the fields in the class that are annotated by DbField and DbRelation
	 */
	private void loadFields() {
		// The stack pops Model first, so its id field lands at index 0, then each subclass's
		// fields in turn, e.g. Model, Item, Book give id, Item's columns, Book's columns.
		Stack<Class<?>> classes = new Stack<Class<?>>();
		fillClassStack(classes, emptyModel.getClass());

		while (!classes.isEmpty()) {
			Class<?> clazz = classes.pop();
			Field[] fields = clazz.getDeclaredFields();

			if (!ArrayUtils.isEmpty(fields)) {
				for (Field field : fields) {
					DbField dbFieldAnnotation = field.getAnnotation(DbField.class);
					if (dbFieldAnnotation != null) {
						dbFieldList.add(new KeyValuePair<Field, DbFieldCached>(field, DbFieldCached
								.newInstance(dbFieldAnnotation)));
					}

					DbRelation dbRelationAnnotation = field.getAnnotation(DbRelation.class);
					if (dbRelationAnnotation != null) {
						dbRelationMap.put(DbRelationCached.newInstance(dbRelationAnnotation), field);
					}
				}
			}
		}

		// Built once in dbFieldList order; getTableFields returns this same array.
		columnList = new String[dbFieldList.size()];
		for (int i = 0; i < dbFieldList.size(); i++) {
			KeyValuePair<Field, DbFieldCached> kvp = dbFieldList.get(i);
			columnList[i] = kvp.value.name;
		}
	}

	/**
	 * @param function function id of the cached query
	 * @return the cached query or null when none is stored
	 */
	protected String getCachedQuery(int function) {
		return queryCache.get(function);
	}

	/**
	 * @param function function id of the cached query
	 * @param query query to cache
	 */
	protected void putCachedQuery(int function, String query) {
		this.queryCache.put(function, query);
	}

	public String[] getTableFields() {
		return columnList;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	// get a new instance of this model by cloning the empty model. returns null when cloning fails.
	@SuppressWarnings("unchecked")
	protected MODEL getNewModel() {
		Model model;
		try {
			model = emptyModel.clone();
		} catch (Exception ex) {
			Debug.e(ex);
			model = null;
		}

		return (MODEL) model;
	}

	/**
	 * Appends one model per cursor row and does nothing for a null or empty cursor. A model whose
	 * fill throws is taken out of the cache but is still added to the list.
	 */
	public void createModels(Cursor c, List<MODEL> models) {
		if (c != null) {
			c.moveToFirst();

			int count = c.getCount();
			for (int i = 0; i < count; i++) {
				// Column 0 is the id, because Model's id field comes first in the column list the
				// queries select.
				MODEL model = (MODEL) Application.getObjectCacheManager().get(emptyModel.getClass(), c.getString(0));
				if (model != null) {
					models.add(model);
				} else {
					model = getNewModel();
					if (model == null) {
						throw new IllegalStateException("Model can not be null!");
					}

					try {
						fillDbFields(model, c);

						Application.getObjectCacheManager().add(model);
					} catch (Exception e) {
						// fillDbFields logs reflection errors itself, so this catches other
						// failures, such as an unsupported type or a cursor read error.
						Application.getObjectCacheManager().remove(model);

						Debug.e(e);
					}

					models.add(model);
				}

				c.moveToNext();
			}
		}
	}

	/**
	 * Creates a model based on the information in the cursor
	 * 
	 * @param c the cursor with the model info
	 * @return returns the model if found. returns null when not found
	 */
	public MODEL createModel(Cursor c) {
		// Reads only the first row; returns null for a null or empty cursor.
		Model model = null;

		if (c != null) {
			c.moveToFirst();

			if (c.getCount() > 0) {
				model = (Model) Application.getObjectCacheManager().get(emptyModel.getClass(), c.getString(0));
				if (model == null) {
					model = getNewModel();
					try {
						fillDbFields((MODEL)model, c);

						Application.getObjectCacheManager().add(model);
					} catch (Exception e) {
						Application.getObjectCacheManager().remove(model);

						Debug.e(e);
					}
				}
			}
		}

		return (MODEL)model;
	}

	/**
	 * Fill the database fields of the model
	 * 
	 * @param model Model to fill
	 * @param c Cursor that holds the database information
	 */
	protected void fillDbFields(MODEL model, Cursor c) {
		// fill db fields
		int size = dbFieldList.size();
		// The catch sits outside the loop, so one reflection failure stops the fill and leaves
		// later fields at their cloned values.
		try {
			for (int i = 0; i < size; i++) {
				KeyValuePair<Field, DbFieldCached> kvp = dbFieldList.get(i);
				Field field = kvp.key;
				DbFieldCached dbField = kvp.value;

				// Callback fields are handed to the model to read column i itself.
				if ((dbField.options & DbField.OPTION_USE_CALLBACK) == DbField.OPTION_USE_CALLBACK) {
					model.setDataCallback(c, i, dbField.name, dbField.type);
				} else {
					field.setAccessible(true);

					switch (dbField.type) {
					case DbField.TYPE_BOOL:
						// Booleans are stored as integers, and only the value 1 reads as true.
						kvp.key.set(model, c.getInt(i) == 1);
						break;
					case DbField.TYPE_INT:
						kvp.key.set(model, c.getInt(i));
						break;
					case DbField.TYPE_VARCHAR:
						kvp.key.set(model, c.getString(i));
						break;
					case DbField.TYPE_DOUBLE:
						kvp.key.set(model, c.getDouble(i));
						break;
					case DbField.TYPE_TEXT:
						kvp.key.set(model, c.getString(i));
						break;
					case DbField.TYPE_FLOAT:
						kvp.key.set(model, c.getFloat(i));
						break;
					case DbField.TYPE_LONG:
						kvp.key.set(model, c.getLong(i));
						break;
					default:
						throw new UnsupportedOperationException("type " + dbField.type + " is not supported");
					}

					field.setAccessible(false);
				}
			}
		} catch (IllegalArgumentException e) {
			Debug.e(e);
		} catch (IllegalAccessException e) {
			Debug.e(e);
		}
	}

	/**
	 * Linear search by column name; returns null when no DbField has that name.
	 */
	private KeyValuePair<Field, DbFieldCached> findDbField(String fieldName) {
		int size = dbFieldList.size();

		KeyValuePair<Field, DbFieldCached> kvp;
		for (int i = 0; i < size; i++) {
			kvp = dbFieldList.get(i);
			DbFieldCached dbField = kvp.value;

			if (dbField.name.equals(fieldName)) {
				return kvp;
			}
		}

		return null;
	}

	/**
	 * Returns the first relation whose relationField matches, and throws when none does.
	 */
	protected DbRelationCached findDbRelationField(String relationFieldName) {
		Set<DbRelationCached> keySet = dbRelationMap.keySet();
		for (DbRelationCached dbRelation : keySet) {
			if (dbRelation.relationField.equals(relationFieldName)) {
				return dbRelation;
			}
		}

		throw new IllegalStateException(String.format("Your relation could not be found! Searched for '%s'", relationFieldName));
	}

	/**
	 * Loads related models for a whole list with one getByIds call. relationField must name a
	 * DbField column, since findDbField's result is used without a null check.
	 */
	protected void fillDbRelations(List<MODEL> list, DbRelationCached dbRelation) {
		Field field = dbRelationMap.get(dbRelation);
		KeyValuePair<Field, DbFieldCached> kvp = findDbField(dbRelation.relationField);
		Field relationField = kvp.key;

		relationField.setAccessible(true);
		field.setAccessible(true);

		try {
			Factory<?> factory = db.getFactory(dbRelation.factory);

			ArrayList<Integer> relationIds = new ArrayList<Integer>();
			for (MODEL model : list) {
				// Only models whose relation is still unset add their foreign id, e.g. ids 3, 5
				// and 3 give IN (3,5,3).
				if (field.get(model) == null) {
					relationIds.add(relationField.getInt(model));
				}
			}

			Integer[] ids = relationIds.toArray(new Integer[0]);

			List<Model> models = (List<Model>) factory.getByIds(ids);
			for (MODEL model : list) {
				// Each model takes the first returned model whose id equals its foreign id column.
				for (Model bModel : models) {
					int id = relationField.getInt(model);
					if (bModel.getId() == id) {
						field.set(model, bModel);
						break;
					}
				}
			}
		} catch (IllegalAccessException e) {
			Debug.e(e);
		}

		relationField.setAccessible(false);
		field.setAccessible(false);
	}

	/**
	 * Returns a new list, filled from one IN query over the joined ids.
	 */
	public List<MODEL> getByIds(Integer[] ids) {
		String idsString = ArrayUtils.implode(ids, ",");

		List<MODEL> models = new Vector<MODEL>();

		Cursor c = null;
		try {
			String query = getCachedQuery(FUNCTIONS_GETBYIDS);
			if (query == null) {
				// The last argument is a literal %s, so the cached template keeps a placeholder
				// for the second format; ids {4,7} give ... WHERE id IN (4,7).
				query = String.format("SELECT %s FROM %s WHERE %s IN (%s)", db.getSelectString(getTableFields()), getTableName(),
						Model.FIELD_ID, "%s");

				putCachedQuery(FUNCTIONS_GETBYIDS, query);
			}
			query = String.format(query, idsString);
			c = db.rawQuery(query);
			createModels(c, models);
		} finally {
			// The cursor goes to the background manager in the finally block, even when it is null
			// or the query throws.
			Application.getBackgroundManager().addCursor(c);
		}

		return models;
	}

	/**
	 * Each model goes through the single-model enrich, which throws for every option unless a
	 * subclass overrides it.
	 */
	public void enrich(List<MODEL> list, int options) {
		for (MODEL m : list) {
			enrich(m, options);
		}
	}

	public void enrich(MODEL model, int options) {
		throw new IllegalStateException(String.format("Model could not be enriched because options '%s' was not used!", options));
	}

	public List<MODEL> getAll() {
		List<MODEL> models = new Vector<MODEL>();

		Cursor c = null;
		try {
			String query = getCachedQuery(FUNCTIONS_GETALL);
			if (query == null) {
				// Built on first use and cached under FUNCTIONS_GETALL, so the column list and
				// table name are read only once.
				query = String.format("SELECT %s FROM %s", db.getSelectString(getTableFields()), getTableName());
				putCachedQuery(FUNCTIONS_GETALL, query);
			}

			c = db.rawQuery(query);
			createModels(c, models);
		} finally {
			Application.getBackgroundManager().addCursor(c);
		}

		return models;
	}

	public MODEL getById(int id) {

		MODEL model;
		Cursor c = null;
		try {
			String query = getCachedQuery(FUNCTIONS_GETBYID);
			if (query == null) {
				query = String.format("SELECT %s FROM %s WHERE %s = ? LIMIT 1", db.getSelectString(getTableFields()), getTableName(),
						Model.FIELD_ID);
				putCachedQuery(FUNCTIONS_GETBYID, query);
			}

			// The id is bound as a string argument; no row yields null from createModel.
			c = db.rawQuery(query, id + "");
			model = createModel(c);
		} finally {
			Application.getBackgroundManager().addCursor(c);
		}

		return model;
	}

	public MODEL getRandomRecord() {
		MODEL f;

		Cursor c = null;
		try {
			String query = getCachedQuery(FUNCTIONS_GETRANDOMRECORD);
			if (query == null) {
				// RANDOM() shuffles the whole table, and createModel keeps only the first row; an
				// empty table gives null.
				query = String.format("SELECT %s FROM %s ORDER BY RANDOM()", db.getSelectString(getTableFields()), getTableName());
				putCachedQuery(FUNCTIONS_GETRANDOMRECORD, query);
			}

			c = db.rawQuery(query);
			f = createModel(c);
		} finally {
			Application.getBackgroundManager().addCursor(c);
		}

		return f;
	}

	// put the field from the model into the content values
	private void putDbFieldInContentValuesFromModel(ContentValues cv, DbFieldCached dbField, Field field, MODEL model) {

		try {
			field.setAccessible(true);

			switch (dbField.type) {
			case DbField.TYPE_DOUBLE:
				cv.put(dbField.name, field.getDouble(model));
				break;
			case DbField.TYPE_FLOAT:
				cv.put(dbField.name, field.getFloat(model));
				break;
			case DbField.TYPE_TEXT:
				cv.put(dbField.name, (String) field.get(model));
				break;
			case DbField.TYPE_INT:
				cv.put(dbField.name, field.getInt(model));
				break;
			case DbField.TYPE_LONG:
				cv.put(dbField.name, field.getLong(model));
				break;
			case DbField.TYPE_BOOL:
				cv.put(dbField.name, field.getBoolean(model));
				break;
			case DbField.TYPE_VARCHAR:
				cv.put(dbField.name, (String) field.get(model));
				break;
			default:
				throw new UnsupportedOperationException("type " + dbField.type + " is not supported");
			}

			// it really doesn't need to be accessible for the world
			field.setAccessible(false);
		} catch (IllegalArgumentException e) {
			Debug.e(e);
		} catch (IllegalAccessException e) {
			Debug.e(e);
		}

	}

	/**
	 * Skips the id column, so an insert leaves it to autoincrement and an update does not rewrite
	 * the key.
	 */
	protected ContentValues getContentValues(MODEL model) {
		ContentValues cv = new ContentValues();

		int size = dbFieldList.size();
		for (int i = 0; i < size; i++) {
			KeyValuePair<Field, DbFieldCached> kvp = dbFieldList.get(i);
			DbFieldCached dbField = kvp.value;
			if (!dbField.name.equals(Model.FIELD_ID)) {
				Field field = kvp.key;

				putDbFieldInContentValuesFromModel(cv, dbField, field, model);
			}
		}

		Set<DbRelationCached> dbRelationKeySet = dbRelationMap.keySet();
		// For each relation, the foreign id column is rewritten: a set related model supplies its
		// id, otherwise the raw int field is used.
		for (DbRelationCached dbRelation : dbRelationKeySet) {
			Field relationField = dbRelationMap.get(dbRelation);
			KeyValuePair<Field, DbFieldCached> idFieldInfo = findDbField(dbRelation.relationField);
			DbFieldCached idDbField = idFieldInfo.value;
			Field idField = idFieldInfo.key;

			relationField.setAccessible(true);
			idField.setAccessible(true);

			try {
				Model relationModel = (Model) relationField.get(model);
				if (relationModel != null) {
					cv.put(idDbField.name, relationModel.getId());
				} else {
					cv.put(idDbField.name, idField.getInt(model));
				}
			} catch (IllegalArgumentException e) {
				Debug.e(e);
			} catch (IllegalAccessException e) {
				Debug.e(e);
			}

			relationField.setAccessible(false);
			idField.setAccessible(false);
		}

		return cv;
	}

	/**
	 * Synchronized per factory instance; an id of INVALID_ID (0) means insert, any other id means
	 * update. Returns the id after the write, which after an insert is the new row id.
	 */
	public synchronized int save(MODEL model) {
		if (model == null) {
			throw new IllegalArgumentException("Model is NULL. Aborting!");
		}

		if (model.getId() == Model.INVALID_ID) {
			insert(model);
		} else {
			update(model);
		}

		return model.getId();
	}

	// update the model in the database.
	// check the getContentValues for the updated fields
	private int update(MODEL model) {
		ContentValues cv = getContentValues(model);

		return db.update(getTableName(), cv, Model.FIELD_ID + " = ?", new String[] {
			model.getId() + ""
		});
	}

	// insert the model in the database.
	// check getContentValues for the fields that will be inserted
	private void insert(MODEL model) {
		ContentValues cv = getContentValues(model);

		// The row id from insert is cast to int and stored on the model, then the model is cached
		// so later reads of that id return this instance.
		int id = (int) db.insert(getTableName(), "title", cv);
		model.setId(id);
		
		Application.getObjectCacheManager().add(model);
	}

	public boolean delete(MODEL model) {
		return delete(model.getId());
	}

	/**
	 * True only when at least one row was removed; an unsaved model returns false without a query.
	 */
	private boolean delete(int id) {
		if (id != Model.INVALID_ID) {
			return db.delete(getTableName(), Model.FIELD_ID + " = ?", new String[] {
					id + ""
				}) > 0;
		}

		return false;
	}

	public boolean deleteAll() {
		// A null where clause removes every row of the table.
		return db.delete(getTableName(), null, null) > 0;
	}

	/**
	 * len must be at least 1; e.g. 3 gives ?,?,? within the initial capacity of 5.
	 */
	protected String createPlaceholders(final int len) {
		final StringBuilder sb = new StringBuilder(len * 2 - 1);
		sb.append("?");
		for (int i = 1; i < len; i++) {
			sb.append(",?");
		}
		return sb.toString();
	}

	@Override
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

}
