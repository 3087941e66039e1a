/*
 * Routes WebView navigation and HTTP auth challenges. shouldOverrideUrlLoading handles the logoff
 * URL by clearing credentials and reloading the root. It hands tel:, mailto: and map links to
 * other apps, loads URLs under the website root on its host inside the WebView with the Basic
 * Authorization header, and sends any other URL to an external app. It always returns true, so the
 * WebView never follows a link by itself. onReceivedHttpAuthRequest answers challenges from the
 * website host with stored credentials; otherwise it cancels, clears them and asks
 * AuthenticationHelper for the login dialog.
 */
package nl.obvorix.espria.intranet.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import nl.obvorix.espria.intranet.Application;
import nl.obvorix.espria.intranet.util.Credentials;
import nl.obvorix.framework.util.debug.Debug;

public class WebViewClient extends android.webkit.WebViewClient {
	
	public static final String URL_LOGOFF = "espria://logoff";
	public static final String URL_GOOGLE_MAPS = "http://maps.google.com/maps";
	public static final String URL_SCHEME_TEL = "tel:";
	public static final String URL_SCHEME_MAILTO = "mailto:";

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Credentials credentials = Credentials.getInstance();
		if (url.startsWith(URL_LOGOFF)) {
			credentials.reset();
			// After reset the map holds an empty Authorization value, so the root is requested
			// without stored credentials.
			view.loadUrl(Application.WEBSITE_ROOT, credentials.getBasicAuthenticationHeadersMap());
			return true;
		} else
		if (url.startsWith(URL_SCHEME_TEL) || url.startsWith(URL_SCHEME_MAILTO) || url.startsWith(URL_GOOGLE_MAPS)) {
			// phone, mail and map links are handed to the matching app
			Intent callIntent = new Intent(Intent.ACTION_VIEW);
			callIntent.setData(Uri.parse( url ));
			// When no app can handle the link, the exception is logged and the URL still counts as
			// handled, so the WebView does not try to load it.
			try {
				Application.getActivity().startActivity(callIntent);
				return true;
			} catch (ActivityNotFoundException e) {
				Debug.d(e);
				return true;
			}
		}
		
		// Both checks are needed: a URL made of the root text followed by ".other.test/" passes
		// the prefix test but has another host, so it goes to the external browser branch.
		if ( url.startsWith(Application.WEBSITE_ROOT) && isWebsiteHost(Uri.parse(url).getHost()) ) {
			// only internal links will be followed on our side
			view.loadUrl(url, credentials.getBasicAuthenticationHeadersMap());
		} else {
			// external links will be followed by a newly launched browser
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setData(Uri.parse(url));
			try {
				Application.getActivity().startActivity(webIntent);
			} catch (ActivityNotFoundException e) {
				Debug.e(e);
			}
		}
		return true;
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
		
		Log.d("WebViewClient", "Loading resource: " + url);
	}
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {

		// Challenges from any other host are cancelled without handing over the stored
		// credentials.
		if (!isWebsiteHost(host)) {
			Log.d("WebViewClient", "Authentication requested by other host: " + host);
			handler.cancel();
			return;
		}

		Credentials sharedPreferencesCredentials = Credentials.getInstance();
		
		// initial username/password will be null so we ask over here
		if( handler.useHttpAuthUsernamePassword() ) {
			if (sharedPreferencesCredentials.hasCredentials()) {
				Log.d("WebViewClient", "Last login ok, sending stored credentials");
				handler.proceed( sharedPreferencesCredentials.getUsername() , sharedPreferencesCredentials.getPassword() );
				return;
			} else {
				Log.d("WebViewClient", "No Login, enforce login dialog");
			}
		} else {
			Log.d("WebViewClient", "Last login not good, get new login");
		}
		// Reached when no credentials are stored, or when the WebView reports that the stored ones
		// were rejected. After reset, hasCredentials is false, so the helper shows the dialog
		// unless it is already showing.
		Log.d("WebViewClient", "Reset Authentication.");
		handler.cancel();
		sharedPreferencesCredentials.reset();
		AuthenticationHelper.showLoginDialogValidateCredentialsAndPersistIfCorrect();
	}

	
	/**
	 * The host comparison ignores case. If the root has no host, nothing matches.
	 */
	private static boolean isWebsiteHost(String host) {
		String websiteHost = Uri.parse(Application.WEBSITE_ROOT).getHost();
		return websiteHost != null && websiteHost.equalsIgnoreCase(host);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		
		// An authentication error is only logged here. The login flow is driven by
		// onReceivedHttpAuthRequest.
		if(errorCode == WebViewClient.ERROR_AUTHENTICATION) {
			Log.d("WebViewClient", "failingUrl: " + failingUrl);
		}
	}
}
