/*
 * Starts and finishes activities through one lazily created singleton, first swapping the target
 * class for any replacement registered in activityMap and then applying animation pairs held in
 * static fields. The startActivity and startActivityForResult overloads each funnel into the
 * variant taking an Intent, so class mapping happens once and the transition override follows the
 * platform start call. finishActivity only applies the finish animations, and the caller still
 * finishes the activity itself. Animations stay 0 until the static setters run and are shared by
 * all callers.
 */
package nl.obvorix.framework.app;

import android.content.Intent;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts and finishes activities with the configured transition animations.
 */
public final class ActivityTransitionManager
{

	private static int startActivityAnimationIn;

	private static int startActivityAnimationOut;

	private static int finishActivityAnimationIn;

	private static int finishActivityAnimationOut;

	/**
	 * Computed once in the constructor: true when the platform API level is 5 or above, where
	 * overridePendingTransition exists.
	 */
	private boolean hasActivityTransition;

	private static ActivityTransitionManager instance;

	/**
	 * Maps a requested activity class to the class actually started; classes without an entry
	 * start unchanged.
	 */
	private Map<Class<? extends android.app.Activity>, Class<? extends android.app.Activity>> activityMap;

	private ActivityTransitionManager()
	{
		activityMap = new HashMap<Class<? extends android.app.Activity>, Class<? extends android.app.Activity>>();
		// Build.VERSION.SDK holds the API level as a string, for example "8" parses to 8, and 8 >=
		// 5 enables transitions.
		hasActivityTransition = Integer.parseInt(Build.VERSION.SDK) >= 5;
	}

	public final static ActivityTransitionManager getInstance()
	{
		// Created on first call; later calls return the same instance, so registered mappings
		// persist.
		if (instance == null)
			instance = new ActivityTransitionManager();
		return instance;
	}

	public final static void setStartActivityAnimations(int animationIn, int animationOut)
	{
		startActivityAnimationIn = animationIn;
		startActivityAnimationOut = animationOut;
	}

	public final static void setFinishActivityAnimations(int animationIn, int animationOut)
	{
		finishActivityAnimationIn = animationIn;
		finishActivityAnimationOut = animationOut;
	}

	/**
	 * Start activity
	 * 
	 * @param oldActivity
	 * @param newActivity
	 */
	public void startActivity(android.app.Activity oldActivity, Class<? extends android.app.Activity> newActivity)
	{
		Intent intent = new Intent();
		startActivity(oldActivity, newActivity, intent);
	}

	/**
	 * Start activity
	 * 
	 * @param oldActivity
	 * @param newActivity
	 * @param intent
	 */
	public void startActivity(android.app.Activity oldActivity,
			Class<? extends android.app.Activity> newActivity, Intent intent)
	{
		// setClass replaces any component already set on the supplied intent, so the caller's
		// extras survive but the target is always the mapped class.
		intent.setClass(oldActivity, getCorrectActivity(newActivity));
		startActivity(oldActivity, intent);
	}

	/**
	 * Start activity
	 * 
	 * @param oldActivity
	 * @param intent
	 */
	public void startActivity(android.app.Activity oldActivity, Intent intent)
	{
		oldActivity.startActivity(intent);
		// The override must come after startActivity, because overridePendingTransition applies to
		// the transition just requested.
		if (hasActivityTransition)
		{
			ApplicationSpecific.overridePendingTransition(oldActivity,
					startActivityAnimationIn, startActivityAnimationOut);
		}

	}

	/**
	 * Only overrides the pending transition; it takes effect when called right after the
	 * activity's own finish().
	 */
	public void finishActivity(android.app.Activity currentAcitivity)
	{
		if (hasActivityTransition)
		{
			ApplicationSpecific.overridePendingTransition(currentAcitivity,
					finishActivityAnimationIn, finishActivityAnimationOut);
		}
	}

	public void registerActivityToMap(Class<? extends android.app.Activity> activity,
			Class<? extends android.app.Activity> activityToMapTo)
	{
		// A second registration for the same key replaces the earlier target; mappings are not
		// chained, so with A to B and B to C, asking for A still starts B.
		activityMap.put(activity, activityToMapTo);
	}

	public Class<?> getCorrectActivity(Class<? extends android.app.Activity> activity)
	{
		Class<? extends android.app.Activity> mappedClass = activityMap.get(activity);
		// Example: after registerActivityToMap(A, B), asking for A yields B, while C with no entry
		// yields C itself.
		if (mappedClass != null)
			return mappedClass;
		return activity;
	}

	/**
	 * Start activity for result
	 * 
	 * @param oldActivity
	 * @param newActivity
	 * @param requestCode
	 */
	public void startActivityForResult(android.app.Activity oldActivity,
			Class<? extends android.app.Activity> newActivity, int requestCode)
	{
		Intent intent = new Intent();
		startActivityForResult(oldActivity, newActivity, intent, requestCode);
	}

	/**
	 * Start activity for result
	 * 
	 * @param oldActivity
	 * @param newActivity
	 * @param intent
	 * @param requestCode
	 */
	public void startActivityForResult(android.app.Activity oldActivity,
			Class<? extends android.app.Activity> newActivity, Intent intent, int requestCode)
	{
		intent.setClass(oldActivity, getCorrectActivity(newActivity));
		startActivityForResult(oldActivity, intent, requestCode);
	}

	/**
	 * Start activity for result
	 * 
	 * @param oldActivity
	 * @param intent
	 * @param requestCode
	 */
	public void startActivityForResult(android.app.Activity oldActivity, Intent intent, int requestCode)
	{
		// The request code is also copied into the extras under "requestCode", so the started
		// activity can read which code opened it.
		intent.putExtra("requestCode", requestCode);
		oldActivity.startActivityForResult(intent, requestCode);
		if (hasActivityTransition)
		{
			ApplicationSpecific.overridePendingTransition(oldActivity,
					startActivityAnimationIn, startActivityAnimationOut);
		}

	}

}
