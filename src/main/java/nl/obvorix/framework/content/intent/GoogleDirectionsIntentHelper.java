package nl.obvorix.framework.content.intent;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import nl.obvorix.framework.app.Activity;
import nl.obvorix.framework.app.ActivityTransitionManager;

public class GoogleDirectionsIntentHelper 
{
	private static final String URI_FORMAT_ADDRESS	= "google.navigation:q=%s";
	/**
	 * Doubles are formatted with the default locale, so the decimal separator may not be a dot.
	 */
	private static final String URI_FORMAT_LAT_LNG	= "google.navigation:q=%s, %s";
	
	/**
	 * Opens Google Maps (if found) with the given directions
	 * @param activity activity calling the intent. This could be the current, or a secondary weak reference
	 * @param address the address to navigate to
	 * @return true if opened Google Maps<br/>false when not found
	 */
	public static final boolean openGoogleDirectionsByAddress(Activity activity, String address) 
	{
		String uri = String.format(URI_FORMAT_ADDRESS, Uri.encode(address, " "));
		return openGoogleDirections(activity, uri);
	}
	
	/**
	 * Opens Google Maps (if found) with the given directions
	 * @param activity activity calling the intent. This could be the current, or a secondary weak reference
	 * @param lat lattitude
	 * @param lng longitude
	 * @return true if opened Google Maps<br/>false when not found
	 */
	public static final boolean openGoogleDirectionsByLatLng(Activity activity, double lat, double lng) 
	{
		String uri = String.format(URI_FORMAT_LAT_LNG, lat, lng);
		return openGoogleDirections(activity, uri);
	}
	
	private static final boolean openGoogleDirections(Activity activity, String uri) 
	{
		// Spaces become '+' so that addresses and the "lat, lng" form parse as a single query.
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri.replace(' ', '+')));
		boolean opened = false;
		
		// The handler is checked first, so the caller can offer downloadGoogleDirections instead
		// of starting an intent that no app resolves.
		List<ResolveInfo> ri = activity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		if(ri.size() > 0)
		{
			// The event is tracked only when navigation really starts.
			activity.trackEvent("click", "Start Google navigation - for uri:" + uri);
			ActivityTransitionManager.getInstance().startActivity(activity, i);
			opened = true;
		}
		
		return opened;
	}
	
	/**
	 * Opens the android marketplace for the user to download Google Directions
	 * @param activity activity calling the intent. This could be the current, or a secondary weak reference
	 */
	public static final void downloadGoogleDirections(Activity activity) 
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=com.google.android.apps.maps"));
        // NO_HISTORY keeps the market page off the back stack after the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        
        ActivityTransitionManager.getInstance().startActivity(activity, intent);
	}
}
