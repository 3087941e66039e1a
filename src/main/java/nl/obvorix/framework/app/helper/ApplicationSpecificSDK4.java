package nl.obvorix.framework.app.helper;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Helper class for SDK specific (or at least not SDK compatible) functionality
 * 
 * 
 */
 final class ApplicationSpecificSDK4 {

	/**
	 * Don't construct this helper class
	 */
	private ApplicationSpecificSDK4() {
	}

	/**
	 * Set custom vars that are specific for this API level
	 * 
	 * @param activity The active application
	 * @param tracker Google Analytics tracker
	 * @param counter Custom variable slot to start at
	 * @return The next free custom variable slot
	 */
	public final static int setCustomVars(Activity activity, GoogleAnalyticsTracker tracker, int counter) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		tracker.setCustomVar(counter++, "DPI", "" + displayMetrics.densityDpi, 1);

		return counter;
	}
}
