/*
 * Tests framework widgets and helpers. These are the slider and scroll view that re-parent their
 * children, touch-driven page centring and flinging, and the gesture detector's record and
 * recognise modes. They also cover the app widget provider's update alarm, a Parcelable creator
 * that goes through Java serialization, intent helpers, the debug menu, the loggers, and date
 * formatting and parsing. Some tests change state shared with others, namely the private static
 * debug flag and the default time zone; the @After method or a finally block puts it back.
 */
package nl.obvorix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.gesture.Gesture;
import android.gesture.Prediction;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import nl.obvorix.espria.intranet.AppFixture;
import nl.obvorix.espria.intranet.IntranetTestRunner;
import nl.obvorix.espria.intranet.R;
import nl.obvorix.framework.app.Activity;
import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.appwidget.AppWidgetProvider;
import nl.obvorix.framework.content.intent.EmailIntentHelper;
import nl.obvorix.framework.content.intent.GoogleDirectionsIntentHelper;
import nl.obvorix.framework.content.intent.LayarIntentHelper;
import nl.obvorix.framework.gesture.GestureDetector;
import nl.obvorix.framework.gesture.IOnGestureListener;
import nl.obvorix.framework.os.SerialParcelableCreator;
import nl.obvorix.framework.util.Localization;
import nl.obvorix.framework.util.debug.Debug;
import nl.obvorix.framework.util.debug.TimeLogger;
import nl.obvorix.framework.view.DebugMenu;
import nl.obvorix.framework.widget.AutoFocusHorizontalScrollView;
import nl.obvorix.framework.widget.TopBarSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

@RunWith(IntranetTestRunner.class)
public class WidgetsAndHelpersTest {

	/**
	 * The application context; most views and helpers here are built on it, the rest on a set-up
	 * Activity.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** The attributes of a compiled layout's root, as a view's constructor gets them; none of them is the widget's own. */
	private AttributeSet attributes() throws Exception {
		// Advances the compiled layout's parser to its root start tag; from there the parser
		// itself serves as the AttributeSet.
		XmlResourceParser parser = context.getResources().getLayout(R.layout.dialog_wifi);
		while (parser.next() != XmlPullParser.START_TAG) {
		}
		return parser;
	}

	private static void setDebugMode(boolean enabled) throws Exception {
		// DEBUG_MODE_ENABLED is a private static field, so it is set through reflection with a
		// null target.
		Field debug = Application.class.getDeclaredField("DEBUG_MODE_ENABLED");
		debug.setAccessible(true);
		debug.set(null, enabled);
	}

	@After
	public void debugOff() throws Exception {
		setDebugMode(false);
	}

	@Test
	public void theTopBarSliderShowsItsChildrenAsGalleryPages() throws Exception {
		TopBarSlider slider = new TopBarSlider(context, attributes());
		TextView first = new TextView(context);
		slider.addView(first, new LinearLayout.LayoutParams(100, 40));
		slider.addView(new TextView(context), new LinearLayout.LayoutParams(100, 40));

		// The slider holds one child, a Gallery, and the views added to the slider become that
		// gallery's pages through its adapter.
		Gallery gallery = (Gallery) slider.getChildAt(0);
		assertEquals(1, slider.getChildCount());
		assertEquals(2, gallery.getCount());
		// The adapter hands back the very view that was added, now with Gallery layout params.
		assertSame(first, gallery.getAdapter().getView(0, null, gallery));
		assertTrue(gallery.getAdapter().getView(0, null, gallery).getLayoutParams() instanceof Gallery.LayoutParams);
	}

	@Test
	public void theScrollViewWrapsItsChildrenAndCentresAPageWhenLetGo() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AutoFocusHorizontalScrollView scroller = new AutoFocusHorizontalScrollView(activity, attributes());
		for (int i = 0; i < 3; i++) {
			scroller.addView(new View(activity), new LinearLayout.LayoutParams(300, 100));
		}
		View full = new View(activity);
		// A MATCH_PARENT child is given the display's width in pixels.
		scroller.addView(full, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
		assertEquals(1, scroller.getChildCount());
		assertEquals(4, ((LinearLayout) scroller.getChildAt(0)).getChildCount());
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, full.getLayoutParams().width);

		// A 320 by 100 viewport over three 300 px pages and a full-width one.
		scroller.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		scroller.layout(0, 0, 320, 100);
		// At 380 the viewport's centre is 380 + 160 = 540; centring the page from 300 to 600 means
		// a scroll of 450 - 160 = 290.
		scroller.scrollTo(380, 0);
		// a sideways drag, then let go: the page under the centre (the second, 300 to 600) is centred
		long t = SystemClock.uptimeMillis();
		scroller.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
		scroller.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 180, 50, 0));
		scroller.onTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 180, 50, 0));
		// Two seconds of looper time let the settling scroll run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(450 - 160, scroller.getScrollX());

		// a view added without layout parameters gets the wrapper's own
		scroller.addView(new View(activity));
		assertEquals(5, ((LinearLayout) scroller.getChildAt(0)).getChildCount());
	}

	@Test
	public void aFastFlingRightMovesAsManyPagesBackAsItsSpeed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AutoFocusHorizontalScrollView scroller = new AutoFocusHorizontalScrollView(activity, attributes());
		// gestureDetection is private, so it is set to true through reflection; the fling in this
		// test needs it on.
		Field gestures = AutoFocusHorizontalScrollView.class.getDeclaredField("gestureDetection");
		gestures.setAccessible(true);
		gestures.set(scroller, true);
		for (int i = 0; i < 5; i++) {
			scroller.addView(new View(activity), new LinearLayout.LayoutParams(300, 100));
		}
		scroller.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		scroller.layout(0, 0, 320, 100);
		// Five 300 px pages span 0 to 1500; a scroll of 1180 puts the viewport's centre at 1340.
		scroller.scrollTo(1180, 0);
		long t = SystemClock.uptimeMillis();
		scroller.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 50, 0));
		for (int i = 1; i <= 4; i++) {
			// Four moves of 45 px, 10 ms apart, then a lift at 245 after 50 ms: 225 px to the
			// right in 50 ms.
			scroller.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 45, 50, 0));
		}
		scroller.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 245, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// about 4500 px/s, two steps of 1600: from the fourth page two back, the second is centred
		assertEquals(450 - 160, scroller.getScrollX());
	}

	@Test
	public void theGestureDetectorRecordsAStrokeAndRecognizesItAgain() {
		final List<Gesture> recorded = new ArrayList<Gesture>();
		final List<List<Prediction>> found = new ArrayList<List<Prediction>>();
		GestureDetector detector = new GestureDetector(context);
		detector.addOnGestureListener(new IOnGestureListener() {
			public void onGestureRecorded(Gesture newGesture) {
				recorded.add(newGesture);
			}

			public void onGestureFound(List<Prediction> predictions) {
				found.add(predictions);
			}
		});
		// While recording, a finished stroke is reported through onGestureRecorded; outside
		// recording, the same stroke is matched and reported through onGestureFound.
		detector.startRecording();
		stroke(detector);
		detector.stopRecording();
		assertEquals(1, recorded.size());
		assertEquals(1, recorded.get(0).getStrokesCount());

		stroke(detector);
		assertEquals(1, found.size());
		// The stroke recorded above is found again as the best prediction, named 0.
		assertEquals("0", found.get(0).get(0).name);

		// two fingers, the first lifted before the second: one gesture of two strokes
		detector.startRecording();
		assertTrue(detector.processEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 10)));
		// POINTER_DOWN, with index 1 shifted into the action's pointer index bits, adds a second
		// finger at y 200 while the first stays down.
		assertTrue(detector.processEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 10, 10, 1, 10, 200)));
		for (int i = 1; i <= 10; i++) {
			assertTrue(detector.processEvent(touch(MotionEvent.ACTION_MOVE, 0, 10 + i * 10, 10, 1, 10 + i * 10, 200)));
		}
		// POINTER_UP without an index shift lifts the pointer at index 0, the first finger; the
		// second then moves on alone.
		assertTrue(detector.processEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 110, 10, 1, 110, 200)));
		for (int i = 1; i <= 10; i++) {
			assertTrue(detector.processEvent(touch(MotionEvent.ACTION_MOVE, 1, 110 + i * 10, 200)));
		}
		assertTrue(detector.processEvent(touch(MotionEvent.ACTION_UP, 1, 220, 200)));
		assertEquals(2, recorded.size());
		assertEquals(2, recorded.get(1).getStrokesCount());
	}

	/** A touch event with a pointer for each id, x and y given. */
	private static MotionEvent touch(int action, int... pointers) {
		// Takes the values in triples of id, x and y; for example, (0, 10, 10, 1, 10, 200) gives
		// two pointers, and values past the last whole triple are dropped.
		int count = pointers.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = pointers[i * 3];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[i * 3 + 1];
			coords[i].y = pointers[i * 3 + 2];
		}
		long t = SystemClock.uptimeMillis();
		// Down time equals event time, and every pointer is in the one event; the remaining
		// arguments are zero or one for meta state, buttons, x and y precision, device, edge
		// flags, source and flags.
		return MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Draws one stroke of a down, 20 moves and an up. x runs from 20 to 210, while y rises 15 per
	 * step to 160 at the tenth move and falls back to 10. Only the down and the up are required to
	 * be consumed.
	 */
	private static void stroke(GestureDetector detector) {
		long t = SystemClock.uptimeMillis();
		assertTrue(detector.processEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		for (int i = 1; i <= 20; i++) {
			detector.processEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 10, 10 + (i < 10 ? i * 15 : 300 - i * 15), 0));
		}
		assertTrue(detector.processEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 210, 10, 0)));
	}

	/** Shows each widget id it is asked to update. */
	public static class Clock extends AppWidgetProvider {
		/**
		 * Static and synchronized, since the updates the test waits for arrive from background
		 * work.
		 */
		static final List<Integer> updated = Collections.synchronizedList(new ArrayList<Integer>());

		/**
		 * Used as the alarm's repeat interval; the test checks that the scheduled alarm repeats
		 * every 60000 ms.
		 */
		protected long getUpdateInterval() {
			return 60000;
		}

		/**
		 * The action of the intent the alarm fires; the test feeds that intent back to onReceive.
		 */
		protected String getForceUpdateIntentAction() {
			return "nl.obvorix.test.CLOCK_UPDATE";
		}

		protected void updateWidget(Context context, int appWidgetId) {
			updated.add(appWidgetId);
		}
	}

	@Test
	public void theWidgetProviderSchedulesItsAlarmAndUpdatesEachWidgetInTheBackground() throws Exception {
		Clock clock = new Clock();
		AppWidgetManager widgets = AppWidgetManager.getInstance(context);
		// Binding 3 and 5 to Clock makes the widget manager report them as this provider's
		// widgets, so the alarm's update reaches them.
		shadowOf(widgets).bindAppWidgetId(3, new ComponentName(context, Clock.class));
		shadowOf(widgets).bindAppWidgetId(5, new ComponentName(context, Clock.class));
		clock.onUpdate(context, widgets, new int[] { 3, 5 });
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(60000, alarm.interval);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("nl.obvorix.test.CLOCK_UPDATE", fired.getAction());
		AppFixture.waitFor(() -> Clock.updated.size() == 2);

		// The alarm's intent, delivered by hand, updates each bound widget once more, so 3 and 5
		// each appear twice.
		clock.onReceive(context, fired);
		AppFixture.waitFor(() -> Clock.updated.size() == 4);
		assertEquals(List.of(3, 3, 5, 5), Clock.updated.stream().sorted().toList());

		// a widget added later: its own update, then the alarm keeps updating all three
		shadowOf(widgets).bindAppWidgetId(7, new ComponentName(context, Clock.class));
		clock.onUpdate(context, widgets, new int[] { 7 });
		AppFixture.waitFor(() -> Clock.updated.size() == 5);
		// The alarm's update now reaches all three ids, 8 updates in all: 3 and 5 three times
		// each, 7 twice.
		clock.onReceive(context, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
		AppFixture.waitFor(() -> Clock.updated.size() == 8);
		assertEquals(List.of(3, 3, 3, 5, 5, 5, 7, 7), Clock.updated.stream().sorted().toList());

		// one removed while others stay: the alarm goes on; the last one gone after a restart of the process: it stops
		clock.onDeleted(context, new int[] { 3 });
		assertNotNull(alarms.peekNextScheduledAlarm());
		// updatePendingIntent is a private static of the base provider; clearing it imitates a
		// fresh process in which that intent was never built, and onDisabled must still cancel the
		// alarm.
		Field shared = AppWidgetProvider.class.getDeclaredField("updatePendingIntent");
		shared.setAccessible(true);
		shared.set(null, null);
		clock.onDisabled(context);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	/** A note that goes through a parcel serialized. */
	public static class Note implements Parcelable, Serializable {
		/**
		 * The creator reads a Note back as a serialized object, to match writeSerializable in
		 * writeToParcel.
		 */
		public static final Parcelable.Creator<Note> CREATOR = new SerialParcelableCreator<Note>(Note.class);
		final String text;

		Note(String text) {
			this.text = text;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeSerializable(this);
		}
	}

	@Test
	public void aSerialCreatorReadsATypedArrayBackFromAParcel() {
		Parcel parcel = Parcel.obtain();
		// Writes a typed array, rewinds the parcel and reads it back through CREATOR; the second
		// element must come back with the text cake.
		parcel.writeTypedArray(new Note[] { new Note("tea"), new Note("cake") }, 0);
		parcel.setDataPosition(0);
		Note[] notes = parcel.createTypedArray(Note.CREATOR);
		assertEquals("cake", notes[1].text);
		parcel.recycle();
	}

	@Test
	public void theIntentHelpersStartTheirAppsOrSayNoneHandlesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EmailIntentHelper.sendEmail(activity, "Hello", "Body", new String[] { "a@portal.example" });
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("a@portal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// With no app registered for their intents, both helpers return false and start nothing.
		assertFalse(GoogleDirectionsIntentHelper.openGoogleDirectionsByAddress(activity, "Dam 1 Amsterdam"));
		assertFalse(LayarIntentHelper.openlayar(activity, "museums"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		Uri navigation = Uri.parse("google.navigation:q=Dam+1+Amsterdam");
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new ActivityInfo();
		maps.activityInfo.packageName = "com.google.android.apps.maps";
		maps.activityInfo.name = "Navigation";
		// A resolver registered for exactly this navigation intent lets the directions helper find
		// it, return true and start it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, navigation), maps);
		assertTrue(GoogleDirectionsIntentHelper.openGoogleDirectionsByAddress(activity, "Dam 1 Amsterdam"));
		assertEquals(navigation, shadowOf(activity).getNextStartedActivity().getData());

		LayarIntentHelper.downloadLayar(activity);
		assertEquals("http://market.android.com/search?q=com.layar", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void theDebugMenuIsThereOnlyInDebugModeAndItsItemsAct() throws Exception {
		RoboMenu menu = new RoboMenu(context);
		// Outside debug mode the menu adds nothing.
		new DebugMenu().loadMainMenu(menu);
		assertEquals(0, menu.size());

		setDebugMode(true);
		DebugMenu debugMenu = new DebugMenu();
		debugMenu.loadMainMenu(menu);
		assertEquals(5, menu.size());
		// The clear cache item needs mounted external storage and an existing lazy cache manager,
		// so both are set up before its click.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application.getLazyCacheManager();
		assertTrue(menu.getItem(2).getTitle().toString().equals("clear cache"));
		// Items from the debug menu are handled and return true; an item from another menu returns
		// false.
		assertTrue(debugMenu.onMenuItemClick(menu.getItem(2)));
		assertTrue(debugMenu.onMenuItemClick(menu.getItem(4)));
		assertFalse(debugMenu.onMenuItemClick(new RoboMenu(context).add("other")));
	}

	@Test
	public void theLoggersWriteOnlyInDebugMode() throws Exception {
		Debug.d("quiet");
		// Outside debug mode Debug.d logs nothing.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.equals("quiet")));

		setDebugMode(true);
		Debug.d("loud");
		// The tag starts with [DEBUG] followed by the calling class's name.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("loud") && log.tag.startsWith("[DEBUG] [" + getClass().getName())));
		try {
			// A null message is refused with IllegalArgumentException.
			Debug.d(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		TimeLogger timer = new TimeLogger();
		timer.startTask("load");
		try {
			// Resuming a task that is still running is refused with IllegalStateException.
			timer.resumeTask("load");
			fail();
		} catch (IllegalStateException expected) {
		}
		timer.stopTask("load");
		timer.startTask("load");
		timer.stopTask("load");
		timer.print();
		// After two runs of load, print writes one line with each run's time and the total, plus a
		// separate Total line.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.matches("load = 1: \\d+  \\|  2: \\d+  \\|  Total: \\d+ms")));
		assertNotNull(ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("Total = ")).findFirst().orElse(null));

		assertEquals("2014-05-13", Localization.getDate("yyyy-MM-dd", 1400000000000L).toString());

		// a list with a hole in it is dumped whole
		Debug.printObject(new Basket());
		// A null element is dumped as Object == null, and the dump goes on past it.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Object == null")));
	}

	/** Something to dump, with a list that holds an empty place. */
	static class Basket {
		/**
		 * Arrays.asList gives a fixed-size list holding two nulls.
		 */
		final List<Basket> items = Arrays.asList(null, null);
	}

	@Test
	public void aDateReadsBackAsItWasWrittenInTheDevicesTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		// A fixed zone makes the formatted text predictable; the old default is restored in
		// finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
		try {
			final Resources resources = context.getResources();
			// The wrapped resources answer every getString with this pattern, so any string id
			// Localization reads gives dd-MM-yyyy HH:mm.
			Context dated = new ContextWrapper(context) {
				@Override
				public Resources getResources() {
					return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
						@Override
						public String getString(int id) {
							return "dd-MM-yyyy HH:mm";
						}
					};
				}
			};
			String written = Localization.getDate(dated, 0, 1400000000000L).toString();
			assertEquals("13-05-2014 18:53", written);
			// The pattern drops seconds: 1400000000000 ms is 1400000000 s, which is 20 s past a
			// whole minute, so parsing the text gives a value 20000 ms earlier.
			assertEquals(Long.valueOf(1400000000000L - 20000), Localization.parseDateToTimestamp(dated, written, 0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
