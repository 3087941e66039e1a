/*
 * Checks that the INTENT_URL extra of the starting intent chooses the first page: a portal page
 * gets the Basic Authorization header, while a page on another host is loaded with no extra
 * headers at all.
 */
package nl.obvorix.espria.intranet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import nl.obvorix.espria.intranet.util.Credentials;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(IntranetTestRunner.class)
public class DeepLinkTest {

	@Rule
	public AppFixture app = new AppFixture();

	@Before
	public void loggedIn() {
		// Credentials are saved, but the activity is not started yet, because each test starts it
		// with its own intent.
		Credentials.getInstance().save(AppFixture.USER, AppFixture.PASSWORD);
	}

	private static Intent link(String url) {
		return new Intent(Intent.ACTION_MAIN).putExtra(WebViewActivity.INTENT_URL, url);
	}

	@Test
	public void theExtraUrlOpensThatPortalPageWithTheHeader() {
		app.start(link(Application.WEBSITE_ROOT + "news.html"));
		assertEquals(Application.WEBSITE_ROOT + "news.html", app.webView().getLastLoadedUrl());
		assertTrue(app.webView().getLastAdditionalHttpHeaders().get(Credentials.HTTP_HEADER_AUTHORIZATION).startsWith("Basic "));
	}

	@Test
	public void aPageOnAnotherHostOpensWithoutTheHeader() {
		app.start(link("http://www.example.org/agenda.html"));
		assertEquals("http://www.example.org/agenda.html", app.webView().getLastLoadedUrl());
		// Null means the page was loaded without any header map, unlike the empty Authorization
		// header used after log-off.
		assertNull(app.webView().getLastAdditionalHttpHeaders());
	}
}
