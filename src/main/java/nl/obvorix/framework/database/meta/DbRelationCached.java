package nl.obvorix.framework.database.meta;

/**
 * This class is a light weight copy of {@link DbRelation}.
 * 
 */
public class DbRelationCached {

	public String relationField;

	public int factory;

	/**
	 * Copies both members of the annotation into plain fields; the annotation must not be null.
	 */
	public static final DbRelationCached newInstance(DbRelation dbRelation) {
		DbRelationCached cachedDbField = new DbRelationCached();
		cachedDbField.relationField = dbRelation.relationField();
		cachedDbField.factory = dbRelation.factory();
		return cachedDbField;
	}
}
