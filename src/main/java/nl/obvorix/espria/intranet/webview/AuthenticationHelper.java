/*
 * Drives a login dialog that checks typed credentials against the website root on a background
 * task and stores them only when the server answers 200. onCreate must run first to build the
 * dialog. Pressing the dialog's button starts a LoginChecker, which is kept in a static field so
 * that a rebuilt dialog can show a check that is still running. The checker's result callback
 * either saves the credentials, sends a local broadcast and fires GoToBeginning, or shows an error
 * toast and reopens the dialog after a delay.
 */
package nl.obvorix.espria.intranet.webview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import nl.obvorix.espria.intranet.Application;
import nl.obvorix.espria.intranet.R;
import nl.obvorix.espria.intranet.dialog.DialogOnClickListener;
import nl.obvorix.espria.intranet.dialog.LoginDialog;
import nl.obvorix.espria.intranet.event.GoToBeginning;
import nl.obvorix.espria.intranet.util.Credentials;
import nl.obvorix.framework.net.ConnectionManager;
import nl.obvorix.framework.net.UrlConnector;
import nl.obvorix.framework.os.event.EventManager;
import nl.obvorix.framework.threading.CustomRunnable;
import nl.obvorix.framework.threading.CustomRunnableResponse;
import nl.obvorix.framework.util.debug.Debug;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class AuthenticationHelper {
	private static final String TAG = "AuthenticationHelper";

	private static LoginDialog loginDialog;
	private static LoginChecker currentLoginChecker;
	
	public static final String RESPONSE_HEADER_SERVERERROR = "serverError";
	public static final String RESPONSE_HEADER_AUTHORIZED = "authorized";
	
	public static final String LOCAL_BROADCAST_NEW_CREDENTIALS_VALIDATED = "nl.obvorix.espria.intranet.webview.AuthenticationHelper.LOCAL_BROADCAST_NEW_CREDENTIALS_VALIDATED";
	
	
	
	/**
	 * Shows the non-cancelable dialog only when no credentials are stored and it is not already
	 * showing, and returns false in that case. Otherwise it returns true. It depends on onCreate
	 * having set loginDialog.
	 */
	public static boolean showLoginDialogValidateCredentialsAndPersistIfCorrect() {
		boolean shown = false;
		
		Credentials credentials = Credentials.getInstance();
		
		if (!credentials.hasCredentials() && !loginDialog.isShowing()) {
			loginDialog.setCancelable(false);
			loginDialog.show();
		} else {
			shown = true;
		}
		return shown;
	}
	
	private static class LoginChecker extends CustomRunnable  {

		private Context context;
		
		// authentication
		private String username;
		private String password;
		
		public LoginChecker(String username, String password, Context context) {
			super();
			this.context = context;
			this.username = username;
			this.password = password;
		}
		
		public String getUsername() {
			return this.username;
		}
		
		public String getPassword() {
			return this.password;
		}
		
		@Override
		public void runCode() {
			// Both flags start false so that onCustomRunnablePostExecute can always unbox them,
			// even when no branch below sets one.
			addResponseData(RESPONSE_HEADER_AUTHORIZED, false);
			addResponseData(RESPONSE_HEADER_SERVERERROR, false);

			// This leads to onCustomRunnableProgressUpdate, which switches the dialog to its
			// validating state and shows a waiting toast.
			updateProgress();
				
			UrlConnector urlConnector = ConnectionManager.getInstance().get();
			urlConnector.setUrl(Application.WEBSITE_ROOT, UrlConnector.HTTP_GET);
			// The candidate values go straight to the connector, so the stored credentials stay
			// unchanged until the server accepts these.
			urlConnector.setCredentials(this.username, this.password);

			urlConnector.execute();
			HttpResponse rawResponse = urlConnector.getLastResponse();

			// A null response or status line counts as a server error, and 200 counts as
			// authorized. Any other code, such as 401, leaves both flags false, and that is
			// treated as wrong credentials.
			if (rawResponse != null) {
				StatusLine statusLine = rawResponse.getStatusLine();
				if (statusLine != null) {
					int statusCode = statusLine.getStatusCode();
					Debug.d("statusCode="+statusCode);
					if (statusCode == 200) {
						// we are successful if we get the website.
						addResponseData(RESPONSE_HEADER_AUTHORIZED, true);
					}
				} else {
					addResponseData(RESPONSE_HEADER_SERVERERROR, true);
				}
			} else {
				// rawResponse == null
				addResponseData(RESPONSE_HEADER_SERVERERROR, true);
			}

			urlConnector.recycle();
		}
		
		@Override
		public void onCustomRunnableProgressUpdate(Object[] values) {
			loginDialog.setState(LoginDialog.State.VALIDATING_LOGIN);
			Toast toast = Toast.makeText(context, R.string.toast_waiting_for_authorization, Toast.LENGTH_SHORT);
			toast.show();
		}
		
		@Override
		public void onCustomRunnablePostExecute(CustomRunnableResponse response) {
			// The casts rely on runCode having stored both keys at its start.
			boolean authorized = (Boolean) response.get(RESPONSE_HEADER_AUTHORIZED);
			boolean serverError = (Boolean) response.get(RESPONSE_HEADER_SERVERERROR);
			
			if (authorized) {
				loginDialog.dismiss();
				
				Credentials credentials = Credentials.getInstance();
				// Saving before the broadcast means receivers that read Credentials already find
				// the new values and header.
				credentials.save(this.username, this.password);
				Log.d(TAG, "Retrieving username: " + this.username);
				Intent credentialsIntent = new Intent(LOCAL_BROADCAST_NEW_CREDENTIALS_VALIDATED);
				LocalBroadcastManager.getInstance(context).sendBroadcast(credentialsIntent);
				
				Toast.makeText(context, R.string.toast_authorized, Toast.LENGTH_LONG).show();
				EventManager.getInstance().fireEvent(new GoToBeginning());
			} else {
				// bad authentication or server error
				if (serverError) {
					Toast.makeText(context, R.string.error_server_error, Toast.LENGTH_LONG).show();	
				} else {
					Toast.makeText(context, R.string.error_unauthorized, Toast.LENGTH_LONG).show();
				}
				
				// show the login dialog again after a short delay
				Application.getBackgroundManager().addDelayedTask(new CustomRunnable() {
					// runCode does nothing, so this task only provides the 550 ms delay. The
					// dialog then reappears if credentials are still missing.
					@Override
					public void runCode() {
					}
					
					@Override
					public void onCustomRunnablePostExecute(CustomRunnableResponse response) {
						showLoginDialogValidateCredentialsAndPersistIfCorrect();
					}
					
				}, 550, false);
			}

			// Clearing the checker stops a later onCreate from restoring a validation that has
			// already finished.
			currentLoginChecker = null;
			loginDialog.setState(LoginDialog.State.NORMAL);
		}
	}

	/**
	 * The dialog is tied to the current activity. Its button starts a LoginChecker with the typed
	 * values and marks the dialog as validating.
	 */
	private static LoginDialog constructLoginDialog() {
		LoginDialog loginDialog = new LoginDialog(Application.getActivity(), new DialogOnClickListener() {
			@Override
			public void onClick(Dialog dialog, View v) {
				LoginDialog loginDialog = (LoginDialog) dialog;
				currentLoginChecker = new LoginChecker(loginDialog.getUsername(), loginDialog.getPassword(), Application.getActivity());
				Application.getBackgroundManager().addTask(currentLoginChecker);
				AuthenticationHelper.loginDialog.setState(LoginDialog.State.VALIDATING_LOGIN);
			}
		});
		loginDialog.setCancelable(false);

		return loginDialog;
	}
	
	public static void onPause() {
		if (AuthenticationHelper.loginDialog!=null) {
			AuthenticationHelper.loginDialog.dismiss();
		}
	}
	
	/**
	 * Rebuilds the dialog for the new activity. If a check is still running, it reopens the dialog
	 * in the validating state with that check's username and password.
	 */
	public static void onCreate() {
		loginDialog = constructLoginDialog();

		if ( currentLoginChecker!=null ) {
			loginDialog.setState(LoginDialog.State.VALIDATING_LOGIN);
			AuthenticationHelper.loginDialog.show();
			AuthenticationHelper.loginDialog.setUsername(currentLoginChecker.getUsername());
			AuthenticationHelper.loginDialog.setPassword(currentLoginChecker.getPassword());
		}
	}

}
