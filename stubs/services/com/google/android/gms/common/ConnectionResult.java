/*
 * Stand-in for Google Play services' ConnectionResult (Play services live on the device and are
 * not served by any registry): the result codes that GooglePlayServicesUtil answers with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	/**
	 * Only two codes here; the real class defines more, such as SERVICE_DISABLED.
	 */
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
