/*
 * Plain copy of a JsonField annotation's type code, JSON key and option bits, kept per field by
 * JsonMapper.
 */
package nl.obvorix.framework.json;

public class JsonFieldCached {
	public int type;
	public String name;
	public int options;
	
	public static final JsonFieldCached newInstance(JsonField jsonField){
		JsonFieldCached cachedJsonField = new JsonFieldCached();
		cachedJsonField.type = jsonField.type();
		cachedJsonField.name = jsonField.name();
		cachedJsonField.options = jsonField.options();
		return cachedJsonField;
	}
}
