package nl.obvorix.framework.app.helper;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import nl.obvorix.framework.app.Application;

/**
 * Class for managing Google Analytics sessions
 * 
 * 
 */
public class GoogleAnalyticsSessionManager {

	protected static GoogleAnalyticsSessionManager INSTANCE;
	protected String apiKey;
	protected Integer dispatchIntervalSecs;
	protected int activityCount = 0;

	/**
	 * Construct Google Analytics manager
	 * 
	 * @param apiKey Google Analytics account ID
	 * @param dispatchIntervalSecs Interval time in seconds between calls to the Google Analytics server
	 */
	protected GoogleAnalyticsSessionManager(String apiKey, int dispatchIntervalSecs) {
		this.apiKey = apiKey;
		this.dispatchIntervalSecs = dispatchIntervalSecs;
	}

	/**
	 * Construct Google Analytics manager
	 * 
	 * @param apiKey Google Analytics account ID
	 */
	protected GoogleAnalyticsSessionManager(String apiKey) {
		// Uses a default dispatch interval of 20 seconds. The interval is stored but not used
		// anywhere in this class.
		this(apiKey, 20);
	}

	/**
	 * Increment of the activity count and start analytics sesion
	 * 
	 * @param applicationContext
	 */
	public void incrementActivityCount(Context applicationContext) {

		// Only the 0→1 transition starts a session. This assumes every increment is paired with a
		// decrement.
		if (activityCount == 0) {
			GoogleAnalyticsTracker.getInstance().start(apiKey, applicationContext);
		}

		activityCount++;
	}

	public void decrementActivityCount() {
		// Clamped at 0, so an extra decrement can't go negative. It still calls stop() again,
		// though.
		activityCount = Math.max(activityCount - 1, 0);

		if (activityCount == 0) {
			GoogleAnalyticsTracker.getInstance().stop();
		}
	}

	public static GoogleAnalyticsSessionManager getInstance() {
		// Lazily created without synchronization. The key is read once, so a later change to the
		// analytics key is not picked up.
		if (INSTANCE == null) {
			INSTANCE = new GoogleAnalyticsSessionManager(Application.getAnalyticsKey());
		}

		return INSTANCE;
	}

}
