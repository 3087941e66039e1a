package nl.obvorix.framework.app.fragments;

import android.app.Activity;
import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base fragment from which all 'normal' model fragments in this package must inherit
 * 
 * 
 */
public class Fragment extends android.support.v4.app.Fragment {

	/**
	 * Cached on first successful lookup, so later calls keep returning the same activity even
	 * after a detach.
	 */
	private FragmentActivity parentActivity;

	/**
	 * Retrieve the {@link FragmentActivity} that owns this fragment
	 * 
	 * @return the parent activity
	 */
	protected FragmentActivity getParentActivity() {
		// getActivity() is null before attach, so calling this too early throws instead of
		// returning null.
		if (parentActivity == null) {
			Activity act = getActivity();
			if (act instanceof FragmentActivity) {
				parentActivity = (FragmentActivity) act;
			} else {
				throw new IllegalStateException("You can only add this fragment to a containeractivity");
			}
		}

		return parentActivity;
	}

	/**
	 * Subscribe to a becon from the {@link FragmentActivity} (or another fragment)<br/>
	 * Example:<br/>
	 * <code>subscribeTo(Messages.OnTabFocus).when(Tablet | Portrait | Honeycomb);</code>
	 * 
	 * @param messageId The message id to subscribe to
	 * @return a subscription object
	 * @throws IllegalStateException when no {@link FragmentActivity} can be resolved
	 */
	protected Subscription subscribeTo(int messageId) {
		// The subscription is registered before when() is chained on it. Until when() is called
		// its mask is -1 (all bits set), so it matches every state.
		Subscription subscription = new Subscription(messageId, this);
		getParentActivity().addSubscription(subscription);
		return subscription;
	}

	/**
	 * Notify the FragmentActivity that is used for state management
	 * 
	 * @param messageId The message to pass onto the event queue
	 * @param args Any arguments
	 */
	protected void notify(int messageId, Object... args) {
		getParentActivity().notify(messageId, args);
	}

	/**
	 * Notify the FragmentActivity that is used for state management with no arguments
	 * 
	 * @param messageId The message to pass onto the event queue
	 */
	protected void notify(int messageId) {
		// Passes an explicit null array, so onNotify receives args == null rather than an empty
		// array.
		getParentActivity().notify(messageId, (Object[]) null);
	}

	/**
	 * Called by the {@link FragmentActivity} when a subscribed message is fired
	 * 
	 * @param subscription
	 * @param args
	 */
	public void onNotify(Subscription subscription, Object... args) {

	}

	/**
	 * Retrieve hash map with saved values from non configuration change objects.
	 * 
	 * @param savedInstanceState
	 * @return Hash with saved objects
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> getSavedValues(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return null;
		}
		// The key is the class's toString(), so two instances of the same fragment class share one
		// slot in the bundle.
		Serializable obj = savedInstanceState.getSerializable(this.getClass().toString());
		if (obj != null) {
			// An unchecked cast: any other Serializable stored under this key fails with
			// ClassCastException here.
			return (HashMap<String, Object>) obj;
		}

		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		HashMap<String, Object> valuesToSave = new HashMap<String, Object>();
		onSaveNonConfigurationChangeObjects(valuesToSave);
		outState.putSerializable(this.getClass().toString(), valuesToSave);
	}

	/**
	 * Add objects to be saved on a hash map with object with a logical key
	 * 
	 * @param valuesToSave
	 */
	public void onSaveNonConfigurationChangeObjects(Map<String, Object> valuesToSave) {

	}
}
