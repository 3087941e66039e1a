/*
 * Stand-in for Google Play services' availability check, for a device that has Play services
 * installed: the check answers SUCCESS, unless a test sets another availability.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int availability = ConnectionResult.SUCCESS;

	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	/**
	 * A missing Play services app can be installed by the user.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		// Only SERVICE_MISSING counts here; Play services also treats update-required and disabled
		// codes as recoverable.
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services are missing (" + errorCode + ")").create();
	}
}
