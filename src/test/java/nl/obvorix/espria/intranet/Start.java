/*
 * Brings up the launcher activity against a local portal replacement, with Wi-Fi reported
 * connected. It lets the main looper run for about a second. It then prints the visible view tree
 * of the window and of any dialog shown over it, and renders both into a 480 by 800 PNG. The only
 * assertion is that the PNG was written; the printed lines and the picture are for a person to
 * read.
 */
package nl.obvorix.espria.intranet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/**
 * The app's start, as the README's start command runs it: the portal replacement on this
 * machine, a device on Wi-Fi, and the launcher activity brought up by its host. Prints what the
 * screen shows and saves the window as target/start.png.
 */
@RunWith(IntranetTestRunner.class)
public class Start {

	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		PortalServer portal = new PortalServer().start();
		// Points the app at the local server's root, whose port the server picked; this is set
		// before the activity is built.
		Application.WEBSITE_ROOT = portal.getRoot();
		Devices.setWifiConnected(true);

		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		// Ten rounds of idling with 100 ms sleeps give background work about a second to post its
		// results to the main thread before the screen is read.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}

		System.out.println("Portal replacement: " + portal.getRoot());
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
		print(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog " + dialog.getClass().getSimpleName() + " over it:");
			print(dialog.getWindow().getDecorView(), "  ");
		}

		Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		draw(activity.getWindow().getDecorView(), canvas, WIDTH, HEIGHT, false);
		if (dialog != null && dialog.isShowing()) {
			// Darkens the activity already drawn with translucent black (alpha 150 of 255) before
			// the dialog goes over it.
			canvas.drawColor(Color.argb(150, 0, 0, 0));
			// The dialog is laid out 40 px narrower than the screen and then centred; a 440 px
			// width gives a 20 px left offset.
			draw(dialog.getWindow().getDecorView(), canvas, WIDTH - 40, HEIGHT, true);
		}
		File png = new File("target/start.png");
		try (OutputStream out = new FileOutputStream(png)) {
			assertTrue(screen.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("Picture of the window: " + png.getAbsolutePath());
		portal.stop();
	}

	/**
	 * Measures at an exact width. The height is exact for the activity, and at most the given
	 * height for a dialog, which is then moved so its measured box is centred on the 480 by 800
	 * screen. save and restore keep that move from affecting later drawing.
	 */
	private static void draw(View root, Canvas canvas, int width, int height, boolean centred) {
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, centred ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		canvas.save();
		if (centred) {
			canvas.translate((WIDTH - root.getMeasuredWidth()) / 2f, (HEIGHT - root.getMeasuredHeight()) / 2f);
		}
		root.draw(canvas);
		canvas.restore();
	}

	/**
	 * Prints a line for each visible web view, edit field, non-empty text view or progress bar,
	 * then recurses into groups. An invisible view returns early, so its whole subtree is skipped.
	 * Every line gets the same indent rather than a deeper one per level.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			System.out.println(indent + "WebView showing " + ((WebView) view).getUrl());
		} else if (view instanceof EditText) {
			System.out.println(indent + "Field [" + ((EditText) view).getText() + "] hint \"" + ((EditText) view).getHint() + "\"");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
		} else if (view.getClass().getSimpleName().equals("ProgressBar")) {
			System.out.println(indent + "ProgressBar");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
