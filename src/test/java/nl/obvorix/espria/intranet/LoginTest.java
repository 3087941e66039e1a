/*
 * Exercises the login dialog the app shows at start. The typed name and password are checked
 * against the portal replacement. When accepted, they are kept in Credentials and used to load the
 * portal root with a basic authorization header. Tests type into the latest dialog with typeIn,
 * submit by button or by the keyboard, and then wait on toasts, the web view's last loaded URL or
 * the stored credentials, since the check answers asynchronously. Other cases are a wrong
 * password, a portal that does not answer, an answer that arrives while the activity is paused,
 * and a pause and resume before typing.
 */
package nl.obvorix.espria.intranet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import nl.obvorix.espria.intranet.dialog.LoginDialog;
import nl.obvorix.espria.intranet.util.Credentials;
import nl.obvorix.espria.intranet.webview.AuthenticationHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(IntranetTestRunner.class)
public class LoginTest {

	@Rule
	public AppFixture app = new AppFixture();

	/**
	 * Fills the fields of the latest shown dialog; callers rely on that dialog being the login
	 * dialog.
	 */
	private LoginDialog typeIn(String username, String password) {
		LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialogLogin_username)).setText(username);
		((EditText) dialog.findViewById(R.id.dialogLogin_password)).setText(password);
		return dialog;
	}

	private static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRightPasswordIsKeptAndLoadsThePortalWithItsHeader() throws Exception {
		app.start();
		// Collects the local broadcast for newly validated credentials so the test can assert it
		// is sent exactly once.
		final List<Intent> broadcasts = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app.activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter(AuthenticationHelper.LOCAL_BROADCAST_NEW_CREDENTIALS_VALIDATED));

		LoginDialog dialog = typeIn(AppFixture.USER, AppFixture.PASSWORD);
		dialog.findViewById(R.id.dialogLogin_ok).performClick();
		AppFixture.waitFor(() -> Application.WEBSITE_ROOT.equals(app.webView().getLastLoadedUrl()));

		assertFalse(dialog.isShowing());
		assertEquals(AppFixture.USER, Credentials.getInstance().getUsername());
		assertEquals(AppFixture.PASSWORD, Application.getGlobalSavedValues().getString(Credentials.GLOBAL_SAVED_VALUES_PASSWORD, null));
		assertEquals(app.activity.getString(R.string.toast_authorized), toast());
		assertEquals(1, broadcasts.size());
		// The expected header is Basic plus the base64 of user:password in UTF-8; for example user
		// a with password b gives Basic YTpi.
		String basic = "Basic " + Base64.getEncoder().encodeToString((AppFixture.USER + ":" + AppFixture.PASSWORD).getBytes("UTF-8"));
		assertEquals(basic, app.webView().getLastAdditionalHttpHeaders().get(Credentials.HTTP_HEADER_AUTHORIZATION));
		// The portal's request log must show the root fetched with the user's name.
		assertTrue(app.portal.getRequests().contains("GET / " + AppFixture.USER));
	}

	@Test
	public void aWrongPasswordSaysUnauthorizedAndShowsTheDialogAgain() throws Exception {
		app.start();
		LoginDialog dialog = typeIn(AppFixture.USER, "wrong");
		// the keyboard's Go does what OK does
		((EditText) dialog.findViewById(R.id.dialogLogin_password)).onEditorAction(EditorInfo.IME_ACTION_GO);
		AppFixture.waitFor(() -> app.activity.getString(R.string.error_unauthorized).equals(toast()));
		// A refused password must not be kept.
		assertFalse(Credentials.getInstance().hasCredentials());

		// The dialog comes back only after the refusal is handled, so the test waits for it; it
		// must be the same dialog object, with its login button view shown again.
		AppFixture.waitFor(() -> dialog.isShowing());
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(dialog.findViewById(R.id.dialogLogin_loginButtonView).isShown());
		// Nothing is loaded into the web view until a login is accepted.
		assertEquals(null, app.webView().getLastLoadedUrl());
	}

	@Test
	public void aPortalThatDoesNotAnswerGivesTheServerError() throws Exception {
		app.start();
		// Stopped after start, so the dialog is up but the check reaches no server; this must give
		// the server error toast, not the unauthorized one.
		app.portal.stop();
		typeIn(AppFixture.USER, AppFixture.PASSWORD).findViewById(R.id.dialogLogin_ok).performClick();
		AppFixture.waitFor(() -> app.activity.getString(R.string.error_server_error).equals(toast()));
		assertFalse(Credentials.getInstance().hasCredentials());
	}

	@Test
	public void aCheckThatEndsWhileTheAppIsPausedStillKeepsTheCredentials() throws Exception {
		app.start();
		typeIn(AppFixture.USER, AppFixture.PASSWORD).findViewById(R.id.dialogLogin_ok).performClick();
		// Pausing right after the click lets the check finish while the activity is paused; the
		// credentials must still be kept and the toast still shown.
		app.controller.pause();
		AppFixture.waitFor(() -> Credentials.getInstance().hasCredentials());
		assertEquals(app.activity.getString(R.string.toast_authorized), toast());
	}

	@Test
	public void theLoginDialogStillWorksAfterAPauseAndResume() throws Exception {
		app.start();
		LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
		// A pause and resume before typing must leave the same dialog showing and still working.
		app.controller.pause().resume();
		AppFixture.idle();

		assertTrue(dialog.isShowing());
		typeIn(AppFixture.USER, AppFixture.PASSWORD).findViewById(R.id.dialogLogin_ok).performClick();
		AppFixture.waitFor(() -> Application.WEBSITE_ROOT.equals(app.webView().getLastLoadedUrl()));
		assertFalse(dialog.isShowing());
		assertEquals(AppFixture.USER, Credentials.getInstance().getUsername());
	}
}
