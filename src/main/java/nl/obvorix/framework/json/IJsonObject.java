/*
 * Hooks that JsonMapper.fillModel calls on a model: start, callbacks for fields marked to use
 * them, then end.
 */
package nl.obvorix.framework.json;

import org.json.JSONObject;

public interface IJsonObject {
	public void startParsingJson();
	public void setJsonFieldDataCallback(JSONObject data, String fieldName, int type);
	public void setJsonArrayDataCallback(JSONObject data, String fieldName, Class<?> clazz);
	public void endParsingJson();
}
