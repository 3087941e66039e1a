/*
 * Sets the Wi-Fi state the app sees through Robolectric's ConnectivityManager shadow.
 */
package nl.obvorix.espria.intranet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's network as the tests set it.
 */
public class Devices {

	public static NetworkInfo setWifiConnected(boolean connected) {
		// Available is always true; only the state and detailed state follow connected.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Only a connection becomes the active network; turning Wi-Fi off updates its entry but
		// leaves the active network as it was.
		if (connected) {
			shadowOf(cm).setActiveNetworkInfo(wifi);
		}
		return wifi;
	}
}
