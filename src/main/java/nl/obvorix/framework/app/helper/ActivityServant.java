package nl.obvorix.framework.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import nl.obvorix.framework.app.ActivityTransitionManager;
import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.app.IntentValueRegister;
import nl.obvorix.framework.threading.BackgroundManager;
import nl.obvorix.framework.threading.CustomRunnable;

/**
 * IActivity servant class. To be used when your activity does not inherit from {@link IActivity}. Make sure to call all the on* methods on this servant for default and expected
 * behavior.
 * 
 */
public class ActivityServant implements IActivityServant {

	private Activity activity;

	/**
	 * Construct an activity servant
	 * 
	 * @param activity the activity to use as resolve
	 */
	public ActivityServant(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @see nl.obvorix.framework.app.helper.IActivityServant#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Window window = activity.getWindow();
		// The window format is set on every create, whether or not analytics is enabled.
		window.setFormat(PixelFormat.RGBA_8888);

		// Setup analytics
		if (Application.isAnalyticsEnabled()) {
			// This must come before the tracker is configured. Only the first activity in the
			// count starts the tracker session.
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount(activity.getApplication());

			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
			tracker.setDebug(Application.isAnalyticsDebugEnabled());
			tracker.setProductVersion(Application.getApplicationName(), Application.getApplicationVersionName());

			int counter = 1;

			// Set these custom variables only when we know it is API level 4 or higher
			try {
				// The parse is wrapped because the SDK is held as a string. The helper uses slot 1
				// for DPI only on API 4 or higher.
				if(Integer.parseInt(Build.VERSION.SDK) >= 4) {
					counter = ApplicationSpecificSDK4.setCustomVars(activity, tracker, counter);
				}
			} catch(Exception e) {
				// Ignore
			}

			// this method requires no API knowledge
			tracker.setCustomVar(counter++, "APPLICATION.NAME", Application.getApplicationName(), 1);
			tracker.setCustomVar(counter++, "APPLICATION.VERSION", Application.getApplicationVersionName(), 1);
		}

		Application.startedNewActivity(activity);
	}

	/**
	 * @see nl.obvorix.framework.app.helper.IActivityServant#setCrossActivityObject(java.lang.Object)
	 */
	@Override
	public int setCrossActivityObject(Object obj) {
		return IntentValueRegister.getInstance().put(obj);
	}

	/**
	 * @see nl.obvorix.framework.app.helper.IActivityServant#getCrossActivityObject(int)
	 */
	@Override
	public Object getCrossActivityObject(int pointer) {
		return IntentValueRegister.getInstance().get(pointer);
	}

	/**
	 * @see nl.obvorix.framework.app.helper.IActivityServant#onResume()
	 */
	@Override
	public void onResume() {
		// Track a page view
		if (Application.isAnalyticsEnabled()) {
			// The page view is queued on the background manager so it runs off the UI thread, with
			// the class name as the path (e.g. "/MainActivity").
			Application.getBackgroundManager().addTask(BackgroundManager.PRIORITY_LOW, new CustomRunnable() {

				@Override
				public void runCode() {
					GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
					tracker.trackPageView("/" + activity.getLocalClassName());
				}
			});
		}
		Application.startedNewActivity(activity);
		// The register is cleared on every resume. Cross-activity objects must be read before the
		// receiving activity has been resumed.
		IntentValueRegister.getInstance().clear();

	}

	/**
	 * @see nl.obvorix.framework.app.helper.IActivityServant#onPause()
	 */
	@Override
	public void onPause() {

		// Ping/Tell the application that this activity has been stopped
		Application.stoppedActivity();
	}

	/**
	 * @see nl.obvorix.framework.app.helper.IActivityServant#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Application.startedNewActivity(activity);

	}

	/**
	 * @see nl.obvorix.framework.app.helper.IActivityServant#finish()
	 */
	@Override
	public void finish() {
		ActivityTransitionManager.getInstance().finishActivity(activity);
	}

	/**
	 * @see nl.obvorix.framework.app.helper.IActivityServant#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// dispatch() sends queued hits before the count drops, because stop() is only called when
		// the count reaches zero.
		if (Application.isAnalyticsEnabled()) {
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
			tracker.dispatch();
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
	}

	/**
	 * @see nl.obvorix.framework.app.helper.IActivityServant#trackEvent(String, String)
	 */
	@Override
	public void trackEvent(String action, String label) {
		// Track the event in the background
		if (Application.isAnalyticsEnabled()) {
			Application.getBackgroundManager().addTask(BackgroundManager.PRIORITY_LOW,
					new CustomRunnable(action, label) {
						@Override
						public void runCode() {
							GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
							// The category is the activity class's toString() ("class ..."), and
							// the value is always 0.
							tracker.trackEvent(activity.getClass().toString(), (String) get(0), (String) get(1), 0);
						}
					});
		}
	}

	/**
	 * @see nl.obvorix.framework.app.helper.IActivityServant#getActivitySavedPreferences()
	 */
	@Override
	public SharedPreferences getActivitySavedPreferences() {
		// The preference file name comes from the class, so every instance of one activity class
		// shares the same preferences.
		return activity.getSharedPreferences(activity.getClass().toString(), Context.MODE_PRIVATE);
	}

	/**
	 * @see nl.obvorix.framework.app.helper.IActivityServant#getActivitySavedValuesEditor()
	 */
	@Override
	public SharedPreferences.Editor getActivitySavedValuesEditor() {
		SharedPreferences pref = getActivitySavedPreferences();
		return pref.edit();
	}
}
