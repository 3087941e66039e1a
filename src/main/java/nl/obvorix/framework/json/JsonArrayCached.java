/*
 * Plain copy of a JsonArray annotation's element class, JSON key and option bits, built once per
 * field by JsonMapper.
 */
package nl.obvorix.framework.json;

public class JsonArrayCached {
	public Class<?> clazz;
	public String name;
	public int options;
	
	public static final JsonArrayCached newInstance(JsonArray jsonArray){
		JsonArrayCached cachedJsonArray = new JsonArrayCached();
		cachedJsonArray.clazz = jsonArray.clazz();
		cachedJsonArray.name = jsonArray.name();
		cachedJsonArray.options = jsonArray.options();
		return cachedJsonArray;
	}
}
