package nl.obvorix.framework.content.intent;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import nl.obvorix.framework.app.Activity;
import nl.obvorix.framework.app.ActivityTransitionManager;

/**
 * Can be used to open and download Layar<br/>
 * and visiting layars by there 'layarname'
 */
public class LayarIntentHelper 
{
	/**
	 * Opens a specific layer in Layar by the given layername.
	 * @param activity activity calling the intent. This could be the current, or a secondary weak reference
	 * @param layarName The layarname to open
	 * @return false if the Layar App wasn't found.<br/>
	 * 			Might be a good idea to call {@link #downloadLayar(Activity)}
	 */
	public static final boolean openlayar(Activity activity, String layarName)
	{
		// The name is added without encoding, so it must already be valid inside a URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("layar://" + layarName));

		boolean opened = false;
		// Returns false when no activity handles the layar scheme, without starting anything.
		List<ResolveInfo> ri = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(ri.size() > 0)
		{
			activity.trackEvent("click", "Layar");
			ActivityTransitionManager.getInstance().startActivity(activity, intent);
			opened = true;
		}
		
		return opened;
	}

	/**
	 * Opens the marketplace for the user to download the Layar App
	 * @param activity activity calling the intent. This could be the current, or a secondary weak reference
	 */
	public static final void downloadLayar(Activity activity) 
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=com.layar"));
        // NO_HISTORY keeps the market page off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        
        ActivityTransitionManager.getInstance().startActivity(activity, intent);
	}

}
