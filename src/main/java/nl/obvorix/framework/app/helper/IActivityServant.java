package nl.obvorix.framework.app.helper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Interface that allows the {@link IActivity} to delegate its functionality to a class
 * 
 * 
 */
public interface IActivityServant extends IGoogleAnalyticsHelper {

	/**
	 * OnCreate event for the activity
	 */
	void onCreate(Bundle savedInstanceState);

	/**
	 * Set an object that you can pass along to other activities
	 * 
	 * @param obj
	 *            Object to set as intent value
	 * @return ID for retrieving the intent after startActivityForResult
	 */
	int setCrossActivityObject(Object obj);

	/**
	 * Retrieve cross activity object that was set with setCrossActivityObject()
	 * 
	 * @param pointer
	 *            ID to where the object is stored
	 * @return The object stored
	 */
	Object getCrossActivityObject(int pointer);

	/**
	 * Callers must forward each lifecycle callback from the host activity, or page tracking and
	 * session counting go wrong.
	 */
	void onResume();

	void onPause();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void finish();

	/**
	 * For ActivityServant this decrements the analytics activity count, so it must be paired with
	 * onCreate.
	 */
	void onDestroy();

	/**
	 * Get SharedPreferences that are tied to this activity. Use this to store settings. Default scope is <code>Context.MODE_PRIVATE</code>
	 * 
	 * @return Shared preferences
	 */
	SharedPreferences getActivitySavedPreferences();

	/**
	 * Get an SharedPreferences.Editor for storing random information about this activity
	 * 
	 * @return Editor for storing values
	 */
	SharedPreferences.Editor getActivitySavedValuesEditor();
}
