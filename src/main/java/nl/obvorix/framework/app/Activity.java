/*
 * Android activity base that hands its lifecycle callbacks, cross-activity object storage, event
 * tracking and per-activity preferences to an ActivityServant built in the constructor. In
 * onCreate, finish and onDestroy the platform runs first and the servant second, while onResume,
 * onPause and onActivityResult call the servant before the platform; keep that order when adding
 * overrides.
 */
package nl.obvorix.framework.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import nl.obvorix.framework.app.helper.ActivityServant;
import nl.obvorix.framework.app.helper.IActivityServant;

/**
 * This class extends the default functionality of an android activity and tracks it in the Google Analytics
 */
public class Activity extends android.app.Activity implements IActivity
{
	/**
	 * One servant per activity instance, final so every forwarded call reaches the same helper
	 * state.
	 */
	private final IActivityServant activityServant;
	
	public Activity()
	{
		activityServant = new ActivityServant(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activityServant.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		activityServant.onResume();
		super.onResume();
	}

	@Override
	public void finish()
	{
		super.finish();
		activityServant.finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		activityServant.onDestroy();
	}

	@Override
	protected void onPause()
	{
		activityServant.onPause();
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		activityServant.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public int setCrossActivityObject(Object obj)
	{
		// Returns the pointer under which the servant stored obj; pass that int to
		// getCrossActivityObject to read it back.
		return activityServant.setCrossActivityObject(obj);
	}

	@Override
	public Object getCrossActivityObject(int pointer)
	{
		return activityServant.getCrossActivityObject(pointer);
	}
	
	@Override
	public void trackEvent(String action, String label)
	{
		activityServant.trackEvent(action, label);
	}
	
	protected SharedPreferences getActivitySavedPreferences()
	{
		return activityServant.getActivitySavedPreferences();
	}
	
	protected SharedPreferences.Editor getActivitySavedValuesEditor()
	{
		return activityServant.getActivitySavedValuesEditor();
	}

}
