/*
 * Fills objects that implement IJsonObject from a JSONObject, by reflection over fields marked
 * with JsonField or JsonArray. fillModel first has loadFields build, once per runtime class, lists
 * of marked fields with copies of their annotation values, kept in two static maps. It then calls
 * startParsingJson and sets or delegates each plain field. For each array field it builds a list
 * of child models by calling itself on every element, and it ends with endParsingJson. Being
 * static synchronized, each call, nested ones included, holds the class lock, which also guards
 * the cached maps.
 */
package nl.obvorix.framework.json;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import nl.obvorix.framework.lang.NullObject;
import nl.obvorix.framework.util.ArrayUtils;
import nl.obvorix.framework.util.KeyValuePair;
import nl.obvorix.framework.util.debug.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class JsonMapper {
	
	private static final HashMap<Class<?>, ArrayList<KeyValuePair<Field, JsonFieldCached>>> classJsonFieldMap = new HashMap<Class<?>, ArrayList<KeyValuePair<Field, JsonFieldCached>>>();
	private static final HashMap<Class<?>, ArrayList<KeyValuePair<Field, JsonArrayCached>>> classJsonArrayMap = new HashMap<Class<?>, ArrayList<KeyValuePair<Field, JsonArrayCached>>>();
	
	/**
	 * The cache is keyed by runtime class, so all instances of a class share one scan; only that
	 * class is pushed on the stack, so only fields it declares itself are read.
	 */
	private static final void loadFields(Object jsonModel){
		if(!classJsonFieldMap.containsKey(jsonModel.getClass())){
			Stack<Class<?>> classes = new Stack<Class<?>>();
			classes.add(jsonModel.getClass());
			
			ArrayList<KeyValuePair<Field, JsonFieldCached>> jsonFieldList = new ArrayList<KeyValuePair<Field,JsonFieldCached>>();
			ArrayList<KeyValuePair<Field, JsonArrayCached>> jsonArrayList = new ArrayList<KeyValuePair<Field,JsonArrayCached>>();
			
			while(!classes.isEmpty()){ //Put all fields and annotations together.
				Class<?> c = classes.pop();
				Field[] fields = c.getDeclaredFields();
				if(!ArrayUtils.isEmpty(fields)){
					for(Field f : fields){
						Annotation[] annotations = f.getAnnotations();
						for(Annotation a : annotations){
							if(a instanceof JsonField){
								jsonFieldList.add(new KeyValuePair<Field, JsonFieldCached>(f, JsonFieldCached.newInstance(((JsonField)a))));
							}else if(a instanceof JsonArray){
								jsonArrayList.add(new KeyValuePair<Field, JsonArrayCached>(f, JsonArrayCached.newInstance(((JsonArray)a))));
							}
						}
					}
				}
			}
			classJsonFieldMap.put(jsonModel.getClass(), jsonFieldList);
			classJsonArrayMap.put(jsonModel.getClass(), jsonArrayList);
		}
	}
	
	public synchronized static <T extends IJsonObject> T fillModel(IJsonObject jsonModel, JSONObject jsonObject){
		loadFields(jsonModel);
		jsonModel.startParsingJson();
		
		ArrayList<KeyValuePair<Field, JsonFieldCached>> jsonFieldList = classJsonFieldMap.get(jsonModel.getClass());
		ArrayList<KeyValuePair<Field, JsonArrayCached>> jsonArrayList = classJsonArrayMap.get(jsonModel.getClass());
		
		try {
			Field field;
			for(KeyValuePair<Field, JsonFieldCached> kvp : jsonFieldList){
				field = kvp.key;
				JsonFieldCached jsonField = kvp.value;
				// With the callback bit set, the model reads the key itself and the field is not
				// set through reflection.
				if((jsonField.options & JsonField.OPTION_USE_CALLBACK) == JsonField.OPTION_USE_CALLBACK){
					jsonModel.setJsonFieldDataCallback(jsonObject, jsonField.name, jsonField.type);
				}else if(!jsonObject.isNull(jsonField.name)){
					field.setAccessible(true);
					switch(kvp.value.type){
					case JsonField.TYPE_INT:
						field.set(jsonModel, jsonObject.getInt(jsonField.name));
						break;
					case JsonField.TYPE_DOUBLE:
					// TYPE_FLOAT is read with getDouble, just as TYPE_DOUBLE is.
					case JsonField.TYPE_FLOAT:
						field.set(jsonModel, jsonObject.getDouble(jsonField.name));
						break;
					case JsonField.TYPE_STRING:
						field.set(jsonModel, jsonObject.getString(jsonField.name));
						break;
					case JsonField.TYPE_BOOL:
						field.set(jsonModel, jsonObject.getBoolean(jsonField.name));
						break;
					case JsonField.TYPE_LONG:
						field.set(jsonModel, jsonObject.getLong(jsonField.name));
						break;
					default:
						throw new UnsupportedOperationException("type " + jsonField.type + " is not supported");
					}
					field.setAccessible(false);
				}
			}
			
			for(KeyValuePair<Field, JsonArrayCached> kvp: jsonArrayList){
				field = kvp.key;
				JsonArrayCached jsonArray = kvp.value;
				if((jsonArray.options & JsonField.OPTION_USE_CALLBACK) == JsonField.OPTION_USE_CALLBACK){
					jsonModel.setJsonArrayDataCallback(jsonObject, jsonArray.name, jsonArray.clazz);
				}else{
					Object tmp;
					try {
						// A spare instance checks the element class first; the
						// IllegalStateExceptions below, like the UnsupportedOperationException
						// above, are not caught here and leave fillModel without calling
						// endParsingJson.
						tmp = jsonArray.clazz.newInstance();
						if(tmp instanceof NullObject){
							throw new IllegalStateException(String.format("You can not use jsonArray.clazz as an instance if it is a NullObject. See object '%s' - field '%s'", jsonModel.getClass(), jsonArray.name));
						}else if(!(tmp instanceof IJsonObject)){
							throw new IllegalStateException(String.format("jsonArray.clazz must be an instance of IJsonObject. See object '%s' - field '%s'", jsonModel.getClass(), jsonArray.name));
						}
						
						// A missing or non-array key throws JSONException, caught at the bottom,
						// which also skips all later marked fields.
						JSONArray ar = jsonObject.getJSONArray(jsonArray.name);
						ArrayList<IJsonObject> objects = new ArrayList<IJsonObject>();
						
						try {
							// Example: a key holding two objects gives an ArrayList of two new
							// element instances, each filled by a nested fillModel.
							for(int i=0;i<ar.length();i++){
								IJsonObject obj = (IJsonObject) jsonArray.clazz.newInstance();
								objects.add(fillModel(obj, ar.getJSONObject(i)));
							}
						} catch (InstantiationException e) {
							Debug.e(e);
						}
						field.setAccessible(true);
						field.set(jsonModel, objects);
						field.setAccessible(false);
					} catch (InstantiationException e1) {
						Debug.e(e1);
					}
				}
			}
		} catch (JSONException e) {
			Debug.e(e);
		} catch (IllegalArgumentException e) {
			Debug.e(e);
		} catch (IllegalAccessException e) {
			Debug.e(e);
		}
		jsonModel.endParsingJson();
		// The cast is unchecked; the T the caller chooses must match the model's class.
		return (T) jsonModel;
	}
}
