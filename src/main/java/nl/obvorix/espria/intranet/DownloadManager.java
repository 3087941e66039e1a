/*
 * Downloads a file over HTTP on a low-priority background task, sending the stored username and
 * password, and saves it to external storage or the app cache. DownloadFile shows a toast and, in
 * background mode, a notification; the task streams the body and reports percentage progress. The
 * post-execute step reads the saved File stored under the key "file", where null means failure. In
 * foreground mode the file is opened at once with a view intent; in background mode the finished
 * notification carries that intent.
 */
package nl.obvorix.espria.intranet;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nl.obvorix.espria.intranet.util.Credentials;
import nl.obvorix.framework.net.ConnectionManager;
import nl.obvorix.framework.net.IUrlResponseParser;
import nl.obvorix.framework.net.UrlConnector;
import nl.obvorix.framework.threading.BackgroundManager;
import nl.obvorix.framework.threading.CustomRunnable;
import nl.obvorix.framework.threading.CustomRunnableResponse;
import nl.obvorix.framework.util.debug.Debug;

import org.apache.http.HttpResponse;

public class DownloadManager {

	/**
	 * Pre-incremented for each download, so the first id handed out is 2 and every download in the
	 * process gets its own notification.
	 */
	private static int downloadNotificationId = 1;

	/**
	 * Read-only mounts count as not writable here, unlike in isExternalStorageReadable.
	 */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns at once, because the work runs later on the background manager. The notification
	 * title and the saved file name both come from the URL's last path segment, so two URLs ending
	 * in the same name write to the same file.
	 */
	public static void DownloadFile(final Context context, final String url, final String mimetype, final boolean inBackground) {
		final NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(Uri.parse(url).getLastPathSegment()).setSmallIcon(R.drawable.download);
		// Captured by the task so that every later update replaces this one notification instead
		// of adding a new one.
		final int notificationId = ++downloadNotificationId;

		if (inBackground) {
			// A zero max with indeterminate false shows no progress bar yet.
			builder.setContentText(context.getText(R.string.download_starting)).setProgress(0, 0, false);
			notificationManager.notify(notificationId, builder.build());
		}

		Toast.makeText(context, R.string.download_starting, Toast.LENGTH_SHORT).show();

		Application.getBackgroundManager().addTask(BackgroundManager.PRIORITY_LOW, new CustomRunnable() {

			@Override
			public void runCode() {
				if (inBackground) {
					builder.setContentText(context.getText(R.string.download_in_progress)).setProgress(0, 0, false);
					notificationManager.notify(notificationId, builder.build());
				}

				UrlConnector connector = ConnectionManager.getInstance().get();
				connector.setUrl(url, UrlConnector.HTTP_GET);

				Credentials credentials = Credentials.getInstance();
				connector.setCredentials(credentials.getUsername(), credentials.getPassword());

				try {
					// Inside the anonymous parser, "this" refers to the parser, so the task is
					// saved here to send progress to the task's own callback.
					final CustomRunnable task = this;

					File result = (File) connector.execute(new IUrlResponseParser() {

						@Override
						public Object parse(HttpResponse response, InputStream inputStream, long lenghtOfFile)
								throws IOException {
							Debug.printArray(response.getAllHeaders(), "Response headers");
							File result = null;

							File sdCardDir;
							// Falls back to the app's private cache directory when external
							// storage cannot be written.
							if (isExternalStorageWritable()) {
								sdCardDir = Environment.getExternalStorageDirectory();
							} else {
								sdCardDir = context.getCacheDir();
							}

							File cacheDir = new File(sdCardDir, Application.getContext().getPackageName() + "/");

							// If the folder neither exists nor can be created, the parser returns
							// null and post-execute reports an error.
							if (cacheDir.exists() || cacheDir.mkdirs()) {
								try {
									// Wrapping the segment in a File and taking getName keeps only
									// the part after the last separator.
									File outputFile = new File(cacheDir,
											new File(Uri.parse(url).getLastPathSegment()).getName());

									OutputStream output = new FileOutputStream(outputFile);

									byte data[] = new byte[4096];
									long total = 0;
									int count;
									while ((count = inputStream.read(data)) != -1) {
										total += count;

										// Progress is reported only when the length is known. For
										// example, 1048576 of 4194304 bytes gives
										// 1048576*100/4194304 = 25, and the multiplication is done
										// in long before the divide.
										if (lenghtOfFile > 0) {
											Integer[] updateData = { (int) (total * 100 / lenghtOfFile) };
											task.onCustomRunnableProgressUpdate(updateData);
										}

										output.write(data, 0, count);
									}
									output.close();
									// Set only after the copy and close succeed, so any exception
									// during the copy leaves the result null.
									result = outputFile;
								} catch (Exception e) {
									Debug.e(e);
									Debug.d(e.getMessage());
								}
							}

							return result;
						}
					});

					// Either branch stores the key "file", so post-execute always finds it,
					// holding null on any failure.
					addResponseData("file", result);
				} catch (Exception e) {
					Debug.e(e);

					addResponseData("file", null);
				}
			}

			@Override
			public void onCustomRunnablePostExecute(CustomRunnableResponse response) {
				super.onCustomRunnablePostExecute(response);
				File outputFile = (File) response.get("file");

				if (outputFile != null) {
					// The view intent uses the MIME type the caller passed, so the system picks a
					// matching app.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(outputFile), mimetype);

					if (inBackground) {
						// The tapped notification opens the file and then cancels itself.
						builder.setContentText(context.getText(R.string.download_complete)).setProgress(0, 0, false)
								.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
								.setAutoCancel(true)
								.setSmallIcon(R.drawable.ic_launcher);

						notificationManager.notify(notificationId, builder.build());
					}
					else
					{
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// If no app can open the type, the error is only logged and the
							// completion toast still shows.
							Debug.d(e);
						}
					}

					Toast.makeText(context, R.string.download_complete, Toast.LENGTH_SHORT).show();
				} else {
					if (inBackground)
					{
						builder.setContentText(context.getText(R.string.download_error)).setProgress(0, 0, false)
								.setAutoCancel(true)
								.setSmallIcon(R.drawable.ic_launcher);

						notificationManager.notify(notificationId, builder.build());
					}
					Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCustomRunnableProgressUpdate(Object[] values) {
				if (inBackground) {
					// The values come from parse as a one-element array holding a percentage from
					// 0 to 100, which matches the max of 100 set here.
					builder.setProgress(100, (Integer) values[0], false);
					notificationManager.notify(notificationId, builder.build());
				}

				Debug.d("Progress: " + values[0]);
			}
		});
	}

}
