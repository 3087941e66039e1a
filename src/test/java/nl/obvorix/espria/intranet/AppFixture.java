/*
 * A JUnit rule that sets up the app for each test. before starts a local PortalServer, points
 * Application.WEBSITE_ROOT at it, clears saved credentials and reports Wi-Fi as connected; after
 * stops the server. Tests then call start to build and run WebViewActivity through Robolectric,
 * and idle or waitFor to run the queued UI-thread work.
 */
package nl.obvorix.espria.intranet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import nl.obvorix.espria.intranet.util.Credentials;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import portal.PortalServer;

/**
 * The app as the tests run it: the portal replacement, Application.WEBSITE_ROOT pointed at it, no
 * stored credentials and a device on Wi-Fi.
 */
public class AppFixture extends ExternalResource {

	public static final String USER = "jansen";
	public static final String PASSWORD = "Welkom01";

	public PortalServer portal;
	public ActivityController<WebViewActivity> controller;
	public WebViewActivity activity;

	@Override
	protected void before() throws Exception {
		portal = new PortalServer().start();
		Application.WEBSITE_ROOT = portal.getRoot();
		Credentials.getInstance().reset();
		Devices.setWifiConnected(true);
	}

	@Override
	protected void after() {
		portal.stop();
	}

	public WebViewActivity start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	public WebViewActivity start(Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible; the idle
		// after it runs what those steps posted to the main looper.
		controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	public ShadowWebView webView() {
		return shadowOf((WebView) activity.findViewById(R.id.WebViewActivity_webView));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the UI thread until the condition holds, for background work to come back.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks every 20 ms for up to 10 seconds, running the main looper each time so that
		// posted results are delivered.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			idle();
		}
	}
}
