package nl.obvorix.framework.app.helper;

import nl.obvorix.framework.util.debug.Debug;

/**
 * Helper that does not have Google Analytics support. Can be used in a non-IActivity activity to not track anything for Google Analytics
 * 
 * 
 */
public class NullGoogleAnalyticsHelper implements IGoogleAnalyticsHelper {

	/**
	 * @see IGoogleAnalyticsHelper#trackEvent(String, String)
	 */
	@Override
	public void trackEvent(String action, String label) {
		// Only logs the event. Nothing is sent to analytics.
		Debug.d("Could not track event. Action:" + action + " || label=" + label);
	}
}
