/*
 * Covers the app's Wi-Fi check. The setup saves credentials, reports Wi-Fi off, starts the app and
 * keeps the dialog it shows. While that dialog is unresolved, links to the portal are intercepted
 * and not loaded. Tests press its buttons, pause and resume the activity, or send connectivity
 * broadcasts, and judge the outcome by the web view's last loaded URL.
 */
package nl.obvorix.espria.intranet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import nl.obvorix.espria.intranet.dialog.WifiDialog;
import nl.obvorix.espria.intranet.util.Credentials;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(IntranetTestRunner.class)
public class WifiTest {

	@Rule
	public AppFixture app = new AppFixture();

	private Dialog wifiDialog;

	@Before
	public void offWifi() {
		Credentials.getInstance().save(AppFixture.USER, AppFixture.PASSWORD);
		Devices.setWifiConnected(false);
		app.start();
		wifiDialog = ShadowDialog.getLatestDialog();
	}

	/**
	 * Asks the web view client as a tapped link would; true means the client took the URL, so the
	 * web view does not load it itself.
	 */
	private boolean follow(String url) {
		WebView webView = (WebView) app.activity.findViewById(R.id.WebViewActivity_webView);
		return app.webView().getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	private void broadcast(String action, NetworkInfo info) {
		// The network info goes along as the broadcast's extra; idling lets the receiver run
		// before the test looks.
		app.activity.sendBroadcast(new Intent(action).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		AppFixture.idle();
	}

	@Test
	public void offWifiTheDialogShowsAndPortalLinksAreNotLoaded() {
		assertTrue(wifiDialog instanceof WifiDialog);
		assertTrue(wifiDialog.isShowing());
		assertEquals(app.activity.getString(R.string.dialog_no_wifi_title),
				((TextView) wifiDialog.findViewById(R.id.dialogQuestion_title)).getText().toString());

		String before = app.webView().getLastLoadedUrl();
		// Intercepted and not loaded: the last loaded URL stays what it was.
		assertTrue(follow(Application.WEBSITE_ROOT + "news.html"));
		assertEquals(before, app.webView().getLastLoadedUrl());
	}

	@Test
	public void okLoadsThePortalFromItsStartAnyway() {
		WebView webView = (WebView) app.activity.findViewById(R.id.WebViewActivity_webView);
		// Loading about:blank first lets the later check show that OK loaded the site root anew.
		webView.loadUrl("about:blank");
		wifiDialog.findViewById(R.id.dialogQuestion_ok).performClick();
		AppFixture.idle();

		assertFalse(wifiDialog.isShowing());
		assertEquals(Application.WEBSITE_ROOT, app.webView().getLastLoadedUrl());
		// After OK, portal links load again even though Wi-Fi is still off.
		follow(Application.WEBSITE_ROOT + "news.html");
		assertEquals(Application.WEBSITE_ROOT + "news.html", app.webView().getLastLoadedUrl());
	}

	@Test
	public void cancelFinishesAndSettingsOpensTheWifiSettings() {
		wifiDialog.findViewById(R.id.dialogQuestion_settings).performClick();
		assertFalse(wifiDialog.isShowing());
		// Opening the Wi-Fi settings closes the dialog but keeps the activity alive.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
		assertFalse(app.activity.isFinishing());

		// back from the settings, still off Wi-Fi
		app.controller.pause().resume();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());
		// Cancel on the dialog shown again finishes the activity.
		again.findViewById(R.id.dialogQuestion_cancel).performClick();
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void connectivityBroadcastsCheckAgain() {
		// Wi-Fi is reported on before OK, so the following drop is a real change.
		Devices.setWifiConnected(true);
		wifiDialog.findViewById(R.id.dialogQuestion_ok).performClick();
		AppFixture.idle();

		// Wi-Fi drops
		NetworkInfo dropped = Devices.setWifiConnected(false);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION, dropped);
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again instanceof WifiDialog);
		assertTrue(again.isShowing());
		String before = app.webView().getLastLoadedUrl();
		follow(Application.WEBSITE_ROOT + "news.html");
		assertEquals(before, app.webView().getLastLoadedUrl());

		// Wi-Fi is back
		broadcast("android.net.wifi.STATE_CHANGE", Devices.setWifiConnected(true));
		follow(Application.WEBSITE_ROOT + "news.html");
		assertEquals(Application.WEBSITE_ROOT + "news.html", app.webView().getLastLoadedUrl());
	}
}
