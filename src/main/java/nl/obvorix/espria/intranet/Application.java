/*
 * Sets up the app at startup: both connector timeouts become 30000, the framework's debug and
 * analytics flags are switched off, and outside debug mode the shared site root that the web view
 * reads is replaced.
 */
package nl.obvorix.espria.intranet;

import nl.obvorix.framework.net.UrlConnector;

public class Application extends nl.obvorix.framework.app.Application {

	public static String WEBSITE_ROOT = "http://staging-portal.example/";

	@Override
	public void onCreate() {
		super.onCreate();

		UrlConnector.TIMEOUT_CONNECTION = 30000;
		UrlConnector.TIMEOUT_SOCKET = 30000;

		DEBUG_MODE_DATABASE_ENABLED = false;
		DEBUG_MODE_THREADING_ENABLED = false;
		DEBUG_MODE_URL_ENABLED = false;
		ANALYTICS_ENABLED = false;

		if (!isDebugModeEnabled()) {
			WEBSITE_ROOT = "https://portal.example/";

			DEBUG_MODE_DATABASE_ENABLED = false;
			DEBUG_MODE_THREADING_ENABLED = false;
			DEBUG_MODE_URL_ENABLED = false;
			ANALYTICS_ENABLED = false;
		}
	}
}
