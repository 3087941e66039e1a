/*
 * Starts the web view activity with no credentials and Wi-Fi connected, then checks that the web
 * view is visible and that the login dialog shows over it, cannot be cancelled and holds the user
 * name field.
 */
package nl.obvorix.espria.intranet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import nl.obvorix.espria.intranet.dialog.LoginDialog;
import nl.obvorix.espria.intranet.util.Credentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(IntranetTestRunner.class)
public class StartTest {

	@Test
	public void startsToTheWebViewWithTheLoginDialogOverIt() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
		// With credentials cleared the login dialog is expected; Wi-Fi is reported on so the start
		// does not meet the Wi-Fi check.
		Credentials.getInstance().reset();
		Devices.setWifiConnected(true);

		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View webView = activity.findViewById(R.id.WebViewActivity_webView);
		assertTrue(webView instanceof WebView);
		assertEquals(View.VISIBLE, webView.getVisibility());

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoginDialog);
		assertTrue(dialog.isShowing());
		// Not cancelable, so the login cannot be dismissed without being answered.
		assertFalse(shadowOf(dialog).isCancelable());
		assertNotNull(dialog.findViewById(R.id.dialogLogin_username));
	}
}
