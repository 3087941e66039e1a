package nl.obvorix.framework.app.helper;

/**
 * Google analytics helper interface
 * 
 */
public interface IGoogleAnalyticsHelper {
	/**
	 * The value that can be used for the action parameter in the trackEvent() method to indicate that this event was a click on an item
	 */
	String TRACKER_ACTION_CLICK = "click";

	/**
	 * Track a new event with action and label<br/>
	 * When analytics is disabled, it will not track this event<br/>
	 * Category used is the name of the current activity
	 * 
	 * @param action
	 * @param label
	 */
	void trackEvent(String action, String label);

}
