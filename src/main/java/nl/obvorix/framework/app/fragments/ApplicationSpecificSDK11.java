package nl.obvorix.framework.app.fragments;

import android.content.res.Configuration;

/**
 * Helper class for SDK specific (or at least not SDK compatible) functionality
 * 
 * 
 */
final class ApplicationSpecificSDK11 {

	/**
	 * Don't construct this helper class
	 */
	private ApplicationSpecificSDK11() {
	}

	/**
	 * Check whether this device is a tablet, based on an extra large screen layout size
	 * 
	 * @param container
	 *            Application container
	 * @return Whether this device is a tablet
	 */
	public final static boolean isTablet(FragmentActivity container) {
		// Masks out the size bits of screenLayout and compares them to XLARGE, so a "large" screen
		// (for example a 7 inch device) counts as not a tablet. Only call this on API 11 or
		// higher.
		return (container.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
}
