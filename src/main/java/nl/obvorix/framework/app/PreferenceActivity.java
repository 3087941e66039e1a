/*
 * Preference screen activity that forwards onCreate, onResume, finish, onDestroy and event
 * tracking to an ActivityServant, in the same order as the framework Activity: the servant runs
 * after the platform in onCreate, finish and onDestroy, and before it in onResume.
 */
package nl.obvorix.framework.app;

import android.os.Bundle;

import nl.obvorix.framework.app.helper.ActivityServant;

/**
 * This is a custom version of the PreferenceActivity with added support for the Google Analytics tracking
 */
public class PreferenceActivity extends android.preference.PreferenceActivity
{
	private ActivityServant activitySurvant;
	 
	public PreferenceActivity()
	{
		activitySurvant = new ActivityServant(this);
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activitySurvant.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		activitySurvant.onResume();
		super.onResume();
	}
	
	@Override
	public void finish()
	{
		super.finish();
		activitySurvant.finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		activitySurvant.onDestroy();
	}
	
	public void trackEvent(String action, String label)
	{
		activitySurvant.trackEvent(action, label);
	}
}
