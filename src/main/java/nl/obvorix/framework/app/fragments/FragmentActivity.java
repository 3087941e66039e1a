package nl.obvorix.framework.app.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.obvorix.framework.app.IActivity;
import nl.obvorix.framework.app.helper.ActivityServant;
import nl.obvorix.framework.app.helper.IActivityServant;
import nl.obvorix.framework.util.ArrayUtils;
import nl.obvorix.framework.util.CollectionUtils;

/**
 * Base activity class on which all your activities <strong>must</strong> subclass. This allows easier manipulating based on States for this activity
 * 
 * 
 */
public class FragmentActivity extends android.support.v4.app.FragmentActivity implements IActivity {

	/**
	 * These are bit flags that get combined with |. The values are not in ascending order
	 * (Portrait 0x10, Honeycomb 0x08), so always use the named constants.
	 */
	public static final int Phone = 0x01;
	public static final int Tablet = 0x02;
	public static final int Landscape = 0x04;
	public static final int Portrait = 0x10;
	public static final int Honeycomb = 0x08;

	public static final String TAG_CONTROLLER_FRAGMENT = "controller";

	private static final int HONEYCOMB = 11;

	/**
	 * Maps an event id to its subscribers in the order they were added. Entries are never removed,
	 * so a fragment stays subscribed for as long as this activity lives.
	 */
	private Map<Integer, List<Subscription>> subscriptions = new HashMap<Integer, List<Subscription>>();
	private final IActivityServant activityServant;
	/**
	 * -1 means the state has not been computed yet. It is computed lazily once and never reset, so
	 * a rotation within the same instance keeps the old orientation bits.
	 */
	protected int state = -1;

	/**
	 * Construct a FragmentActivity with the Activity Servant
	 */
	public FragmentActivity() {
		this.activityServant = new ActivityServant(this);
	}

	/**
	 * OnCreate event for the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityServant.onCreate(savedInstanceState);
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// The servant runs before super here, while in onPause, finish and onDestroy it runs after
		// super.
		activityServant.onResume();
		super.onResume();
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		activityServant.onPause();
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		activityServant.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		super.finish();
		activityServant.finish();
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityServant.onDestroy();
	}

	/**
	 * Set an object that you can pass along other activities
	 * 
	 * @param obj
	 *            Object to set as intent value
	 * @return ID for retrieving the intent after startActivityForResult
	 */
	@Override
	public int setCrossActivityObject(Object obj) {
		return activityServant.setCrossActivityObject(obj);
	}

	/**
	 * Retrieve cross activity object that was set with setCrossActivityObject()
	 * 
	 * @param pointer
	 *            ID to where the object is stored
	 * @return The object stored
	 */
	@Override
	public Object getCrossActivityObject(int pointer) {
		return activityServant.getCrossActivityObject(pointer);
	}

	/**
	 * Track a new event with action and label<br/>
	 * When analytics is disabled, it will not track this event
	 * 
	 * @param action
	 * @param label
	 */
	@Override
	public void trackEvent(String action, String label) {
		activityServant.trackEvent(action, label);
	}

	/**
	 * Get SharedPreferences that are tied to this activity. Use this to store settings. Default scope is <code>Context.MODE_PRIVATE</code>
	 * 
	 * @return Shared preferences
	 */
	public SharedPreferences getActivitySavedValues() {
		return activityServant.getActivitySavedPreferences();
	}

	/**
	 * Get an SharedPreferences.Editor for storing random information about this activity
	 * 
	 * @return Editor for storing values
	 */
	public SharedPreferences.Editor getActivitySavedValuesEditor() {
		return activityServant.getActivitySavedValuesEditor();
	}

	/**
	 * Add a subscriber to this activity. If message fires, subscriber will be notified via onNotify() of the Fragment
	 * 
	 * @param subscription the subscription instance
	 */
	public void addSubscription(Subscription subscription) {
		if (subscription == null) {
			throw new IllegalArgumentException("subscription is null, aborting.");
		}

		// Lists are created on demand. Adding the same subscription twice delivers the message
		// twice.
		if (!subscriptions.containsKey(subscription.getEventId())) {
			subscriptions.put(subscription.getEventId(), new ArrayList<Subscription>());
		}

		subscriptions.get(subscription.getEventId()).add(subscription);
	}

	/**
	 * Notify all subscribed {@link Fragment}'s of the given Message. The given message ID will be the event id of the subscription passed to onNotify() <br/>
	 * <i>Example: to broadcast the messsage "oFragmentLoadComplete";
	 * 
	 * <pre>
	 * notify(Messages.OnFragmentLoadComplete);
	 * 
	 * public void onNotify(Subscription subscription, Object... args){
	 * 	if(subscription.getEventId() == Messages.OnFragmentLoadComplete){
	 * 		..
	 *  }
	 * }
	 * </pre>
	 * 
	 * </i>
	 * 
	 * @param messageId The message to send. This should be unique, so the fragment can check which message is retrieved
	 * @param args Optional arguments to pass to the fragment
	 */
	public void notify(int messageId, Object... args) {
		// An unknown id or an empty list is simply ignored, so there are no subscribers and no
		// error.
		if (subscriptions.containsKey(messageId)) {
			List<Subscription> subscriptionList = subscriptions.get(messageId);
			if (!CollectionUtils.isEmpty(subscriptionList)) {
				for (Subscription subscription : subscriptionList) {
					// A fragment only receives the message if its mask contains every bit of the
					// current state.
					if (isValidMask(subscription)) {
						subscription.getDestination().onNotify(subscription, args);
					}
				}
			}
		}
	}

	private boolean isValidMask(Subscription subscription) {
		// The subscription mask must be a superset of the state. Example: state
		// Phone|Portrait|Honeycomb = 0x19; when(Tablet|Portrait|Honeycomb) = 0x1A gives 0x1A &
		// 0x19 = 0x18 ≠ 0x19, so it is skipped.
		return ((subscription.getStateMask() & getStateMask()) == getStateMask());
	}

	/**
	 * Check whether der current state contains the given mask
	 * 
	 * @param m One or more stateMask objects
	 * @return whether the state matches all the given masks
	 */
	protected boolean is(Integer... m) {
		if (ArrayUtils.isEmpty(m)) {
			throw new IllegalArgumentException("m is empty, aborting");
		}

		int maskSum = 0;
		for (Integer maskElement : m) {
			// The masks are summed, not OR-ed, so passing the same flag twice (Portrait, Portrait
			// = 0x20) gives a wrong mask. Passing a null element throws a NullPointerException on
			// unboxing.
			maskSum += maskElement;
		}

		return ((getStateMask() & maskSum) == maskSum);
	}

	private int getStateMask() {
		if (state == -1) {
			try {
				// Exactly one orientation bit is set, and exactly one of Tablet/Phone. Any
				// orientation other than landscape counts as Portrait.
				state = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Landscape : 0)
						+ (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : Portrait)
						+ (Integer.parseInt(Build.VERSION.SDK) >= HONEYCOMB ? Honeycomb : 0)
						+ (isTablet() ? Tablet : 0)
						+ (!isTablet() ? Phone : 0);
			} catch (Exception e) {
				// Used when Build.VERSION.SDK is not numeric: the same mask as above, but without
				// the Honeycomb bit.
				state = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Landscape : 0)
						+ (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : Portrait)
						+ (isTablet() ? Tablet : 0)
						+ (!isTablet() ? Phone : 0);
			}
		}

		return state;
	}

	private boolean isTablet() {
		boolean isTablet = false;
		try {
			// Before API 11, or if the SDK string can't be parsed, the device is always treated as
			// a phone.
			if (Integer.parseInt(Build.VERSION.SDK) >= HONEYCOMB) {
				isTablet = ApplicationSpecificSDK11.isTablet(this);
			}
		} catch (Exception e) {
			// Ignore
		}

		return isTablet;
	}

	/**
	 * Add the controller fragment to the activity
	 * 
	 * @param controller
	 *            The fragment to use as the controller to attach
	 */
	public void setControllerFragment(ControllerFragment controller) {
		if (controller == null) {
			throw new IllegalArgumentException("fragment is null, aborting.");
		}

		FragmentManager fMgr = getSupportFragmentManager();
		if (fMgr != null) {
			FragmentTransaction fTx = fMgr.beginTransaction();
			if (fTx != null) {
				// The fragment is added without a view under the fixed tag. Calling this again
				// adds another fragment with the same tag.
				fTx.add(controller, TAG_CONTROLLER_FRAGMENT);
				fTx.commit();
			}
		}
	}
}
