/*
 * Shows the intranet site in a WebView with a progress bar, download prompts and a guard that
 * blocks navigation while there is no Wi-Fi. onCreate wires up the web view and loads the URL from
 * the intent, or the site root if there is none. loadWebview adds basic-auth headers only for URLs
 * on the site root's host. The flags doNotLoadData and ignoreWifi and the wifiDialog field are
 * shared by the dialog buttons, the URL override hook, and two receivers registered in onResume
 * and removed in onPause.
 */
package nl.obvorix.espria.intranet;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import nl.obvorix.espria.intranet.dialog.DialogOnClickListener;
import nl.obvorix.espria.intranet.dialog.DownloadDialog;
import nl.obvorix.espria.intranet.dialog.WifiDialog;
import nl.obvorix.espria.intranet.event.GoToBeginning;
import nl.obvorix.espria.intranet.pushnotifications.GcmRegistration;
import nl.obvorix.espria.intranet.util.Credentials;
import nl.obvorix.espria.intranet.webview.AuthenticationHelper;
import nl.obvorix.espria.intranet.webview.WebViewClient;
import nl.obvorix.framework.app.Activity;
import nl.obvorix.framework.os.event.EventManager;
import nl.obvorix.framework.os.event.IEvent;
import nl.obvorix.framework.os.event.IEventListener;
import nl.obvorix.framework.util.debug.Debug;

public class WebViewActivity extends Activity {

	/**
	 * Intent extra key for a page to open instead of the site root.
	 */
	public static final String INTENT_URL = "URL";
	private BroadcastReceiver connectivityChangeBroadcastReceiver;
	private BroadcastReceiver wifiStateChangeBroadcastReceiver;
	private IEventListener<IEvent> eventListener;
	/**
	 * True while Wi-Fi is missing and the user has not chosen to continue. While it is set, link
	 * taps are swallowed and loadWebview does nothing.
	 */
	private boolean doNotLoadData = false;
	private GcmRegistration gcmRegistration;
	private WebView webView;
	/**
	 * Set when the user chooses to continue without Wi-Fi, which stops further prompts. Both
	 * onResume and a Wi-Fi disconnect clear it.
	 */
	private boolean ignoreWifi;
	/**
	 * Non-null while a Wi-Fi dialog is open, so only one such dialog exists at a time.
	 */
	private WifiDialog wifiDialog;
	private ProgressBar webViewProgressBar;
	/**
	 * Page taken from the intent extra, or null to load the site root.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.d("onCreate");

		// The push registration helper receives this activity's create, resume, post-resume and
		// pause calls.
		this.gcmRegistration = new GcmRegistration(this);
		this.gcmRegistration.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview);

		AuthenticationHelper.onCreate();

		this.webView = (WebView) findViewById(R.id.WebViewActivity_webView);
		this.webViewProgressBar = (ProgressBar) findViewById(R.id.WebViewActivity_webViewProgress);
		// A max of 100 matches the scale of the progress values that the WebChromeClient receives.
		this.webViewProgressBar.setMax(100);
		this.webViewProgressBar.setVisibility(View.GONE);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);

		this.webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// A reported 0 is raised to 10 so the bar visibly starts instead of appearing
				// empty.
				if (newProgress == 0) {
					newProgress = 10;
				}

				WebViewActivity.this.webViewProgressBar.setProgress(newProgress);
				// The bar is shown for anything under 100 and hidden at exactly 100.
				if (newProgress < 100) {
					WebViewActivity.this.webViewProgressBar.setVisibility(View.VISIBLE);
				} else if (newProgress == 100) {
					WebViewActivity.this.webViewProgressBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		this.webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype,
					long contentLength) {

				// The size message converts bytes to megabytes; for example, 5242880 bytes / 1024
				// / 1024 gives 5.0.
				String title = String.format(getString(R.string.dialogDownload_title), Uri.parse(url).getLastPathSegment());
				String msg = String.format(getString(R.string.dialogDownload_msg), (float) contentLength / 1024f / 1024f);

				// The first listener downloads and opens the file directly, the second downloads
				// in the background with a notification, and the third only dismisses the dialog.
				DownloadDialog dialog = new DownloadDialog(WebViewActivity.this, title, msg, new DialogOnClickListener() {

					@Override
					public void onClick(Dialog dialog, View view) {
						dialog.dismiss();
						DownloadManager.DownloadFile(WebViewActivity.this, url, mimetype, false);
					}
				}, new DialogOnClickListener() {

					@Override
					public void onClick(Dialog dialog, View view) {
						dialog.dismiss();
						DownloadManager.DownloadFile(WebViewActivity.this, url, mimetype, true);
					}

				}, new DialogOnClickListener() {

					@Override
					public void onClick(Dialog dialog, View view) {
						dialog.dismiss();
						Debug.d("Cancel");
					}
				});

				dialog.show();
			}
		});

		this.webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// While loads are blocked, every link tap shows the Wi-Fi warning again, and
				// returning true stops the navigation.
				if (doNotLoadData) {
					showNoWifiWarningIfNoWifi();
					return true;
				} else {
					return super.shouldOverrideUrlLoading(webView, url);
				}
			}
		});

		this.url = null;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.url = extras.getString(INTENT_URL);

			// This check runs here only when the intent has extras; onResume runs the same check
			// in every case.
			this.showNoWifiWarningIfNoWifi();
		}

		AuthenticationHelper.showLoginDialogValidateCredentialsAndPersistIfCorrect();

		// When the activity is recreated, onRestoreInstanceState restores the web view's saved
		// state, so loading here would replace it.
		if (savedInstanceState == null) {
			loadWebview();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		this.gcmRegistration.onPostResume();
	}

	private boolean isConnectedToWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A connection that is still being set up counts as Wi-Fi. A null network info counts as
		// no Wi-Fi.
		if (wifiNetworkInfo != null && wifiNetworkInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private void showNoWifiWarningIfNoWifi() {

		if (wifiDialog == null) {

			if (!ignoreWifi) {
				boolean isConnectedToWifi = isConnectedToWifi();
				Debug.d("isConnectedToWifi:" + isConnectedToWifi);

				if (!isConnectedToWifi) {
					// Loads are blocked before the dialog appears, so taps made while it is open
					// are swallowed.
					doNotLoadData = true;
					wifiDialog = new WifiDialog(this, R.string.dialog_no_wifi_title, R.string.dialog_no_wifi_msg,
							new DialogOnClickListener() {

								@Override
								public void onClick(Dialog dialog, View button) {
									// The first button closes the activity and keeps loads
									// blocked.
									dialog.dismiss();
									doNotLoadData = true;
									finish();
									wifiDialog = null;
								}
							}, new DialogOnClickListener() {

								@Override
								public void onClick(Dialog dialog, View button) {
									// The second button unblocks loads and suppresses warnings
									// until the next resume or disconnect. It also fires
									// GoToBeginning, whose listener calls loadWebview.
									doNotLoadData = false;
									ignoreWifi = true;
									EventManager.getInstance().fireEvent(new GoToBeginning());

									dialog.dismiss();
									wifiDialog = null;
								}
							}, new DialogOnClickListener() {

								@Override
								public void onClick(Dialog dialog, View button) {
									dialog.dismiss();
									// The third button opens the system Wi-Fi settings. Loads stay
									// blocked until onResume clears the flags on return and checks
									// Wi-Fi again.
									Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
									startActivity(intent);
									wifiDialog = null;
								}
							});

					wifiDialog.show();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The web view's history is stored in the bundle, which lets onCreate skip the first load
		// after the activity is recreated.
		webView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the web history while there is any, and otherwise finishes the
		// activity. The key is consumed in both cases.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}
					return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		Debug.d("onResume");

		// Both flags are reset on every resume, so the Wi-Fi check below starts fresh.
		this.ignoreWifi = false;
		this.doNotLoadData = false;

		// A new listener is created on each resume, and onPause unregisters this same instance, so
		// registrations do not pile up.
		this.eventListener = new IEventListener<IEvent>() {

			@Override
			public void eventFired(IEvent event) {
				if (event instanceof GoToBeginning) {
					loadWebview();
				}
			}
		};

		EventManager.getInstance().registerEventListener(GoToBeginning.class, this.eventListener);

		IntentFilter connectivityChangeIntentFilter = new IntentFilter();
		connectivityChangeIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.connectivityChangeBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// Only a Wi-Fi disconnect has an effect here: it blocks loads and re-arms the
				// warning. Other network types and Wi-Fi connects change nothing.
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && !networkInfo.isConnected()) {
					doNotLoadData = true;
					ignoreWifi = false;
					showNoWifiWarningIfNoWifi();
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
				}
			}
		};
		registerReceiver(this.connectivityChangeBroadcastReceiver, connectivityChangeIntentFilter);

		IntentFilter wifiStateChangeIntentFilter = new IntentFilter();
		wifiStateChangeIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		this.wifiStateChangeBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

					// A connected network unblocks loads but does not reload the page.
					if (networkInfo.isConnected()) {
						doNotLoadData = false;
						ignoreWifi = false;
					}
				}
			}
		};
		registerReceiver(this.wifiStateChangeBroadcastReceiver, wifiStateChangeIntentFilter);

		AuthenticationHelper.showLoginDialogValidateCredentialsAndPersistIfCorrect();
		showNoWifiWarningIfNoWifi();

		this.gcmRegistration.onResume();

		super.onResume();
	}

	@Override
	protected void onPause() {
		Debug.d("onPauze");

		AuthenticationHelper.onPause();

		EventManager.getInstance().unregisterEventListener(GoToBeginning.class, this.eventListener);

		// Each receiver is nulled after it is unregistered, so a repeated pause does not
		// unregister it twice.
		if (this.connectivityChangeBroadcastReceiver != null) {
			unregisterReceiver(this.connectivityChangeBroadcastReceiver);
			this.connectivityChangeBroadcastReceiver = null;
		}
		if (this.wifiStateChangeBroadcastReceiver != null) {
			unregisterReceiver(this.wifiStateChangeBroadcastReceiver);
			this.wifiStateChangeBroadcastReceiver = null;
		}

		this.gcmRegistration.onPause();

		super.onPause();
	}

	/**
	 * Credentials are attached only when this returns true. The host must equal the root's host,
	 * ignoring case, and the scheme must match the root's or be https. For example, with an https
	 * root, an http link to the same host returns false. A relative URL has no host and also
	 * returns false.
	 */
	private static boolean isWebsiteUrl(String url) {
		Uri root = Uri.parse(Application.WEBSITE_ROOT);
		Uri target = Uri.parse(url);
		String host = target.getHost();
		String scheme = target.getScheme();
		if (host == null || scheme == null || !host.equalsIgnoreCase(root.getHost())) {
			return false;
		}
		return scheme.equalsIgnoreCase(root.getScheme()) || scheme.equalsIgnoreCase("https");
	}

	private void loadWebview() {
		Credentials credentials = Credentials.getInstance();
		// Nothing loads while loads are blocked or no credentials are stored. Later calls come
		// from the GoToBeginning listener.
		if (!doNotLoadData && credentials.hasCredentials()) {
			if (this.url != null) {
				if (isWebsiteUrl(this.url)) {
					webView.loadUrl(this.url, credentials.getBasicAuthenticationHeadersMap());
				} else {
					// A URL outside the site loads without the auth header map.
					webView.loadUrl(this.url);
				}
			} else {
				webView.loadUrl(Application.WEBSITE_ROOT, credentials.getBasicAuthenticationHeadersMap());
			}
		}
	}
}
