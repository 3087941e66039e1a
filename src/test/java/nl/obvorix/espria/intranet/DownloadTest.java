/*
 * Drives the app's file download from the web view's download listener, through the confirm
 * dialog, to the saved file. The saved file is compared with the same file read from the portal
 * replacement's class-path resources. Each test starts logged in, fires a download, presses one of
 * the dialog's buttons and waits for the completion or error toast. A foreground download is
 * checked through the view intent the activity starts, and a background one through its
 * notification and that notification's pending intent. The portal's request log shows whether the
 * file was fetched, and with whose credentials.
 */
package nl.obvorix.espria.intranet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import nl.obvorix.espria.intranet.dialog.DownloadDialog;
import nl.obvorix.espria.intranet.util.Credentials;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

@RunWith(IntranetTestRunner.class)
public class DownloadTest {

	/**
	 * Path below the site root, and also the resource path under site/ in the portal's class path,
	 * so the expected bytes and the served file come from the same source.
	 */
	private static final String FILE = "files/handbook.txt";

	@Rule
	public AppFixture app = new AppFixture();

	private String url;
	private byte[] portalBytes;

	@Before
	public void loggedIn() throws Exception {
		// The credentials are saved before app.start() so the app starts with them already stored.
		Credentials.getInstance().save(AppFixture.USER, AppFixture.PASSWORD);
		app.start();
		url = Application.WEBSITE_ROOT + FILE;
		try (InputStream in = PortalServer.class.getResourceAsStream("site/" + FILE)) {
			portalBytes = in.readAllBytes();
		}
	}

	/**
	 * Calls the web view's download listener as a tap on a download link would, with the given
	 * content length in bytes, and returns the dialog this opened.
	 */
	private Dialog startDownload(long length) {
		app.webView().getDownloadListener().onDownloadStart(url, "WebView", "attachment", "text/plain", length);
		return ShadowDialog.getLatestDialog();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadFetchesTheFileWithTheCredentialsAndOpensIt() throws Exception {
		// 3 * 1024 * 1024 / 2 = 1572864 bytes; the message must show this as 1.5 through the
		// string resource's format, so the number shown is the length in units of 1024 * 1024
		// bytes.
		Dialog dialog = startDownload(3 * 1024 * 1024 / 2);
		assertTrue(dialog instanceof DownloadDialog);
		assertEquals("Download handbook.txt?", ((TextView) dialog.findViewById(R.id.dialogQuestion_title)).getText().toString());
		assertEquals(String.format(app.activity.getString(R.string.dialogDownload_msg), 1.5f),
				((TextView) dialog.findViewById(R.id.dialogQuestion_msg)).getText().toString());

		// The download button must close the dialog at once, while the transfer goes on elsewhere,
		// which is why the test then waits for the completion toast.
		dialog.findViewById(R.id.dialogQuestion_download).performClick();
		assertFalse(dialog.isShowing());
		AppFixture.waitFor(() -> app.activity.getString(R.string.download_complete).equals(toast()));

		Intent open = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		File saved = new File(open.getData().getPath());
		assertEquals("handbook.txt", saved.getName());
		// The saved file must match the portal file byte for byte, and the request log must hold
		// the fetch made with the user's name.
		assertArrayEquals(portalBytes, Files.readAllBytes(saved.toPath()));
		assertTrue(app.portal.getRequests().contains("GET /" + FILE + " " + AppFixture.USER));
		// A foreground download leaves no notification behind.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void downloadInBackgroundShowsProgressThenANotificationThatOpensTheFile() throws Exception {
		startDownload(portalBytes.length).findViewById(R.id.dialogQuestion_downloadInBackground).performClick();
		AppFixture.waitFor(() -> app.activity.getString(R.string.download_complete).equals(toast()));

		// A background download opens nothing by itself; the file is opened only through the
		// notification's pending intent.
		assertNull(shadowOf(app.activity).getNextStartedActivity());
		assertEquals(1, shadowOf(notifications()).size());
		Notification done = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(app.activity.getString(R.string.download_complete), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("handbook.txt", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertArrayEquals(portalBytes, Files.readAllBytes(new File(open.getData().getPath()).toPath()));
	}

	@Test
	public void cancelOnlyClosesTheDialog() {
		Dialog dialog = startDownload(portalBytes.length);
		dialog.findViewById(R.id.dialogQuestion_cancel).performClick();
		// Idling runs whatever the cancel click posted, so the checks that no toast appeared and
		// no fetch was made come after that work.
		AppFixture.idle();
		assertFalse(dialog.isShowing());
		assertNull(ShadowToast.getLatestToast());
		assertFalse(app.portal.getRequests().contains("GET /" + FILE + " " + AppFixture.USER));
	}

	@Test
	public void aNameWithAFolderInItIsSavedInTheDownloadFolder() throws Exception {
		// %2F is an encoded slash, so the name decodes to files/handbook.txt; the file must still
		// land directly in the download folder under its last segment, handbook.txt.
		url = Application.WEBSITE_ROOT + "files%2Fhandbook.txt";
		startDownload(portalBytes.length).findViewById(R.id.dialogQuestion_download).performClick();
		AppFixture.waitFor(() -> app.activity.getString(R.string.download_complete).equals(toast()));

		File saved = new File(shadowOf(app.activity).getNextStartedActivity().getData().getPath());
		assertEquals(new File(downloadFolder(), "handbook.txt"), saved);
		assertArrayEquals(portalBytes, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void aFileThatCannotBeWrittenIsAFailedDownload() throws Exception {
		// A directory made where the file would go makes the write fail; that must end in the
		// error toast and no view intent.
		assertTrue(new File(downloadFolder(), "handbook.txt").mkdirs());
		startDownload(portalBytes.length).findViewById(R.id.dialogQuestion_download).performClick();
		AppFixture.waitFor(() -> app.activity.getString(R.string.download_error).equals(toast()));
		assertNull(shadowOf(app.activity).getNextStartedActivity());
	}

	/**
	 * Gives the expected download folder: a package-named folder on external storage when
	 * DownloadManager reports it writable, otherwise in the activity's cache directory.
	 */
	private File downloadFolder() {
		File root = DownloadManager.isExternalStorageWritable() ? Environment.getExternalStorageDirectory() : app.activity.getCacheDir();
		return new File(root, app.activity.getPackageName());
	}

	@Test
	public void aFailedBackgroundDownloadSaysSoInAToastAndTheNotification() throws Exception {
		// With the portal stopped the fetch fails, and a background download must report it both
		// in a toast and as the notification's text.
		app.portal.stop();
		startDownload(portalBytes.length).findViewById(R.id.dialogQuestion_downloadInBackground).performClick();
		AppFixture.waitFor(() -> app.activity.getString(R.string.download_error).equals(toast()));

		Notification failed = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(app.activity.getString(R.string.download_error), failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(shadowOf(app.activity).getNextStartedActivity());
	}
}
