/*
 * Runs UrlConnector against a LocalServer that echoes the method, URI and body of each request,
 * asks for Basic auth on /private and answers /nothing with 204 and no body. Connectors come from
 * ConnectionManager with a shared listener that records each callback in calls, so tests can
 * compare the exact order. Global credentials are static and reset before and after each test. The
 * last two tests cut the network and follow when ConnectionManager shows the connection lost
 * dialog.
 */
package nl.obvorix.framework.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import nl.obvorix.espria.intranet.AppFixture;
import nl.obvorix.espria.intranet.Devices;
import nl.obvorix.espria.intranet.IntranetTestRunner;
import nl.obvorix.espria.intranet.WebViewActivity;
import nl.obvorix.framework.Background;
import nl.obvorix.framework.LocalServer;
import nl.obvorix.framework.widget.dialog.DialogBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(IntranetTestRunner.class)
public class UrlConnectorTest {

	private static final String USER = "anna";
	private static final String PASSWORD = "secret";

	private LocalServer server;

	/** Records every listener call. */
	private final List<String> calls = new ArrayList<String>();
	private final IUrlConnectorListener listener = new IUrlConnectorListener() {
		public void onConnect(UrlConnector uc) {
			calls.add("connect");
		}

		public void onDownload(UrlConnector uc, long bytesDownloaded, long totalBytes) {
			calls.add("download " + bytesDownloaded + "/" + totalBytes);
		}

		public void onDownloadComplete(UrlConnector uc) {
			calls.add("complete");
		}

		public void onError(UrlConnector uc, int error) {
			calls.add("error " + error);
		}
	};

	@Before
	public void startServer() throws Exception {
		// answers with what it got; /private asks for Basic auth
		String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		server = new LocalServer((exchange, body) -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Any /private request without exactly that header gets 401 with a Basic challenge;
			// wrong and missing credentials are treated the same.
			if (exchange.getRequestURI().getPath().equals("/private") && !expected.equals(auth)) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
				LocalServer.send(exchange, 401, new byte[0]);
			} else if (exchange.getRequestURI().getPath().equals("/nothing")) {
				// A length of -1 tells HttpExchange there is no body, so the answer is a 204 with
				// nothing to read.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			} else {
				// The echo is the method, a space, the request URI with its query, a newline, then
				// the request body, e.g. "GET /parsed\n" for a GET without a body.
				String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + new String(body, StandardCharsets.UTF_8);
				LocalServer.send(exchange, 200, echo.getBytes(StandardCharsets.UTF_8));
			}
		});
		// Credentials are static, so each test starts with none.
		UrlConnector.setGlobalCredentials(null, null);
	}

	@After
	public void stopServer() {
		server.stop();
		UrlConnector.setGlobalCredentials(null, null);
	}

	private UrlConnector connector(String path, int method) {
		// Connectors are taken from ConnectionManager rather than constructed; each gets the test
		// URL, the method and the recording listener.
		UrlConnector uc = ConnectionManager.getInstance().get();
		uc.setUrl(server.url(path), method);
		uc.addListener(listener);
		return uc;
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void getSendsTheQueryParametersEncodedAndReportsToTheListener() throws Exception {
		UrlConnector uc = connector("/search", UrlConnector.HTTP_GET);
		// Parameters of a GET go into the query string URL-encoded: the space becomes + and &
		// becomes %26, and the int is sent as 2.
		uc.addPostParam("q", "tea & cake");
		uc.addPostParam("page", 2);
		byte[] answer = Background.run(uc::execute);

		assertEquals("GET /search?q=tea+%26+cake&page=2\n", text(answer));
		assertEquals(200, uc.getLastResponse().getStatusLine().getStatusCode());
		// A GET with a body reports connect, one download call whose byte count equals the total,
		// then complete.
		assertEquals(List.of("connect", "download " + answer.length + "/" + answer.length, "complete"), calls);
	}

	@Test
	public void postSendsTextAndFilePartsAsMultipart() throws Exception {
		File file = File.createTempFile("report", ".txt");
		Files.write(file.toPath(), "the report".getBytes(StandardCharsets.UTF_8));
		UrlConnector uc = connector("/upload", UrlConnector.HTTP_POST);
		uc.addPostParam("title", "Monthly");
		// Adding a File param makes the POST multipart, with the file part carrying its file name.
		uc.addPostParam("file", file);
		String answer = text(Background.run(uc::execute));

		assertTrue(answer.startsWith("POST /upload\n"));
		// server.requests keeps each request received; here it gives the content type of the
		// first.
		assertTrue(server.requests.get(0).contentType.startsWith("multipart/form-data"));
		assertTrue(answer.contains("name=\"title\""));
		assertTrue(answer.contains("Monthly"));
		assertTrue(answer.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
		assertTrue(answer.contains("the report"));
	}

	@Test
	public void privateCredentialsGoBeforeGlobalOnesAndRecyclingDropsThem() throws Exception {
		// Global credentials apply to any connector that has none of its own.
		UrlConnector.setGlobalCredentials(USER, PASSWORD);
		UrlConnector global = connector("/private", UrlConnector.HTTP_GET);
		assertEquals(200, Background.run(() -> {
			global.execute();
			return global.getLastResponse().getStatusLine().getStatusCode();
		}).intValue());

		UrlConnector wrong = connector("/private", UrlConnector.HTTP_GET);
		// Credentials set on the connector replace the global ones, so the wrong password gives
		// 401 although the global ones are right.
		wrong.setCredentials(USER, "wrong");
		assertEquals(401, Background.run(() -> {
			wrong.execute();
			return wrong.getLastResponse().getStatusLine().getStatusCode();
		}).intValue());

		UrlConnector.setGlobalCredentials(null, null);
		UrlConnector own = connector("/private", UrlConnector.HTTP_GET);
		own.setCredentials(USER, PASSWORD);
		Background.run(own::execute);
		assertEquals(200, own.getLastResponse().getStatusLine().getStatusCode());
		// recycle() drops the connector's own credentials: once the URL is set again, the same
		// request gets 401.
		own.recycle();
		own.setUrl(server.url("/private"), UrlConnector.HTTP_GET);
		Background.run(own::execute);
		assertEquals(401, own.getLastResponse().getStatusLine().getStatusCode());
	}

	@Test
	public void aParserGetsTheAnswersStream() throws Exception {
		UrlConnector uc = connector("/parsed", UrlConnector.HTTP_GET);
		// The parser receives the response, the body stream and its length, and its return value
		// becomes execute's; the echo "GET /parsed\n" is 12 bytes, giving "12:GET /parsed" after
		// trim, and no download call is reported.
		Object parsed = Background.run(() -> uc.execute((response, in, length) -> length + ":" + text(in.readAllBytes()).trim()));
		assertEquals("12:GET /parsed", parsed);
		assertEquals(List.of("connect", "complete"), calls);
	}

	@Test
	public void anAnswerWithoutABodyIsEmpty() throws Exception {
		UrlConnector uc = connector("/nothing", UrlConnector.HTTP_GET);
		// A 204 with no body yields an empty array, not null, and no download call.
		assertArrayEquals(new byte[0], Background.run(uc::execute));
		assertEquals(204, uc.getLastResponse().getStatusLine().getStatusCode());
		assertEquals(List.of("connect", "complete"), calls);
	}

	@Test
	public void aRequestOutsideABackgroundTaskIsRefused() {
		UrlConnector uc = connector("/search", UrlConnector.HTTP_GET);
		try {
			// execute must throw IllegalStateException outside a background task, and no request
			// may reach the server.
			uc.execute();
			fail();
		} catch (IllegalStateException expected) {
			assertTrue(server.requests.isEmpty());
		}
	}

	@Test
	public void withoutNetworkAConnectionErrorShowsTheConnectionLostDialogOnce() throws Exception {
		// An activity is needed to show the dialog. The network is first marked connected so the
		// later error counts as a loss; the URL is taken before the server stops so that
		// connecting to it is refused, and then wifi and the active network are removed.
		Robolectric.buildActivity(WebViewActivity.class).setup();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		ConnectionManager.getInstance().changedNetworkState(NetworkInfo.DetailedState.CONNECTED);
		String refused = server.url("/gone");
		server.stop();
		Devices.setWifiConnected(false);
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowDialog.reset();

		UrlConnector uc = ConnectionManager.getInstance().get();
		uc.addListener(listener);
		uc.setUrl(refused, UrlConnector.HTTP_GET);
		// The failed request returns an empty array and reports connect, then error 1.
		assertArrayEquals(new byte[0], Background.run(uc::execute));
		assertEquals(List.of("connect", "error 1"), calls);
		AppFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		Dialog lost = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(lost.isShowing());
		assertEquals(DialogBuilder.CONNECTION_LOST_MESSAGE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// another error while it shows, and one right after it was closed: no second dialog
		ConnectionManager.getInstance().onError(uc, 1);
		lost.dismiss();
		AppFixture.idle();
		ConnectionManager.getInstance().onError(uc, 3);
		// The sleep and idle give any later dialog time to appear before the shown dialogs are
		// counted.
		Thread.sleep(1300);
		AppFixture.idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// after a reconnect the next loss shows it again
		ConnectionManager.getInstance().changedNetworkState(NetworkInfo.DetailedState.CONNECTED);
		ConnectionManager.getInstance().onError(uc, 1);
		AppFixture.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
		ShadowDialog.getLatestDialog().dismiss();
		AppFixture.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aCheckThatFindsNoActivityLeavesTheDialogFreeForTheNextLoss() throws Exception {
		// The activity is paused, so the check run on the error finds no activity to show the
		// dialog in.
		ActivityController<WebViewActivity> app = Robolectric.buildActivity(WebViewActivity.class).setup().pause();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ConnectionManager.getInstance().changedNetworkState(NetworkInfo.DetailedState.CONNECTED);
		// A null connector is passed; onError still runs its check.
		ConnectionManager.getInstance().onError(null, 1);
		Thread.sleep(1300);

		app.resume();
		// After resume the next error must show the dialog, which fails if the earlier check left
		// it marked as shown.
		ShadowAlertDialog.reset();
		ConnectionManager.getInstance().onError(null, 1);
		AppFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		AppFixture.idle();
	}
}
