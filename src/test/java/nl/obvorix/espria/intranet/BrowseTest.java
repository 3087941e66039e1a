/*
 * Checks how WebViewActivity browses once credentials are stored: which links load inside the
 * WebView with the Basic auth header and which start another app. It also checks how log-off and
 * the server's auth requests are answered, and how the back key moves through history. Each test
 * starts the activity in loggedIn and drives its WebViewClient directly, reading results from the
 * Robolectric shadow of the WebView.
 */
package nl.obvorix.espria.intranet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nl.obvorix.espria.intranet.dialog.LoginDialog;
import nl.obvorix.espria.intranet.util.Credentials;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

@RunWith(IntranetTestRunner.class)
public class BrowseTest {

	@Rule
	public AppFixture app = new AppFixture();

	private WebView webView;
	private WebViewClient client;

	/** The portal's answer to an HTTP auth request: proceeded with, or cancelled. */
	private static class AuthAnswer extends HttpAuthHandler {
		/**
		 * Starts as "none", so a test can tell whether the client answered at all; proceed records
		 * user:password and cancel records "cancelled".
		 */
		String answer = "none";

		@Override
		public boolean useHttpAuthUsernamePassword() {
			return true;
		}

		@Override
		public void proceed(String username, String password) {
			answer = username + ":" + password;
		}

		@Override
		public void cancel() {
			answer = "cancelled";
		}
	}

	@Before
	public void loggedIn() {
		// Credentials are saved before start, so the first page load already carries them.
		Credentials.getInstance().save(AppFixture.USER, AppFixture.PASSWORD);
		app.start();
		webView = (WebView) app.activity.findViewById(R.id.WebViewActivity_webView);
		client = app.webView().getWebViewClient();
	}

	private String authorization() {
		return app.webView().getLastAdditionalHttpHeaders().get(Credentials.HTTP_HEADER_AUTHORIZATION);
	}

	/**
	 * The client must claim every URL. For a portal page it loads the page itself and starts no
	 * activity, so the result is null; otherwise the result is the intent it started.
	 */
	private Intent follow(String url) {
		assertTrue(client.shouldOverrideUrlLoading(webView, url));
		return shadowOf(app.activity).getNextStartedActivity();
	}

	@Test
	public void portalLinksLoadInsideAndOtherLinksGoToTheirApps() {
		assertEquals(Application.WEBSITE_ROOT, app.webView().getLastLoadedUrl());
		assertEquals(Credentials.getInstance().getBasicAuthenticationHeadersMap().get(Credentials.HTTP_HEADER_AUTHORIZATION), authorization());
		assertTrue(authorization().startsWith("Basic "));

		assertNull(follow(Application.WEBSITE_ROOT + "news.html"));
		assertEquals(Application.WEBSITE_ROOT + "news.html", app.webView().getLastLoadedUrl());
		assertTrue(authorization().startsWith("Basic "));

		// Each external URL, whatever its scheme, must open as an ACTION_VIEW intent with that
		// exact URI while the WebView stays on news.html.
		for (String url : new String[] { "http://www.example.org/", "tel:+31201234567",
				"mailto:servicedesk@portal.example", "http://maps.google.com/maps?q=Deventer" }) {
			Intent intent = follow(url);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.parse(url), intent.getData());
			assertEquals(Application.WEBSITE_ROOT + "news.html", app.webView().getLastLoadedUrl());
		}
	}

	@Test
	public void aLinkToAnotherHostUnderTheSamePathIsNotThePortal() {
		// Only the host name changes, from the address to localhost, and that alone makes the link
		// count as outside the portal.
		String other = Application.WEBSITE_ROOT.replace("127.0.0.1", "localhost") + "news.html";
		assertEquals(Uri.parse(other), follow(other).getData());
		assertEquals(Application.WEBSITE_ROOT, app.webView().getLastLoadedUrl());
	}

	@Test
	public void logOffClearsTheCredentialsAndThePortalsAuthRequestBringsBackTheLogin() {
		follow("espria://logoff");
		assertFalse(Credentials.getInstance().hasCredentials());
		assertNull(Application.getGlobalSavedValues().getString(Credentials.GLOBAL_SAVED_VALUES_USERNAME, null));
		assertEquals(Application.WEBSITE_ROOT, app.webView().getLastLoadedUrl());
		// After log-off the reload still passes the header, but with an empty value.
		assertEquals("", authorization());

		AuthAnswer handler = new AuthAnswer();
		// The host and realm match the portal, yet with no credentials left the request is
		// cancelled and the login dialog is shown instead.
		client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", PortalServer.REALM);
		assertEquals("cancelled", handler.answer);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void thePortalsAuthRequestGetsTheStoredCredentialsAndAnotherHostsIsCancelled() {
		AuthAnswer portal = new AuthAnswer();
		client.onReceivedHttpAuthRequest(webView, portal, "127.0.0.1", PortalServer.REALM);
		assertEquals(AppFixture.USER + ":" + AppFixture.PASSWORD, portal.answer);

		AuthAnswer other = new AuthAnswer();
		// A different host and realm is cancelled and leaves the stored credentials in place.
		client.onReceivedHttpAuthRequest(webView, other, "www.example.org", "Other");
		assertEquals("cancelled", other.answer);
		assertTrue(Credentials.getInstance().hasCredentials());
	}

	@Test
	public void backGoesBackInTheWebViewThenFinishes() {
		// the pages the WebView has shown
		app.webView().pushEntryToHistory(Application.WEBSITE_ROOT);
		// Two history entries, so the first back has somewhere to go and the second does not.
		app.webView().pushEntryToHistory(Application.WEBSITE_ROOT + "news.html");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		assertTrue(app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, app.webView().getGoBackInvocations());
		assertEquals(Application.WEBSITE_ROOT, webView.getUrl());
		assertFalse(app.activity.isFinishing());

		// With one entry left the key finishes the activity, and the goBack count staying at 1
		// shows that no second goBack was made.
		assertTrue(app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, app.webView().getGoBackInvocations());
		assertTrue(app.activity.isFinishing());
	}
}
