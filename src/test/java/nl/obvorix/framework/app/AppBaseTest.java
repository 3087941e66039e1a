/*
 * Robolectric tests for the framework's activity base classes and the static state they share in
 * Application. The tests cover tracking of the current activity, the one-time hand-over of objects
 * between activities, analytics hits sent through the background manager's low-priority queue, and
 * reading the application name from the manifest label. They also cover the splash loader's
 * background load and its minimum delay, and the transition manager's class mapping and
 * animations. Because this state is static, the @After hook switches analytics off again so that
 * one test turning it on does not affect the others.
 */
package nl.obvorix.framework.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.obvorix.espria.intranet.AppFixture;
import nl.obvorix.espria.intranet.IntranetTestRunner;
import nl.obvorix.espria.intranet.WebViewActivity;
import nl.obvorix.framework.app.fragments.FragmentActivity;
import nl.obvorix.framework.threading.BackgroundManager;
import nl.obvorix.framework.threading.CustomRunnable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(IntranetTestRunner.class)
public class AppBaseTest {

	/**
	 * Empty subclasses of the three framework activity bases, so that each kind can be built and
	 * driven through its lifecycle by Robolectric.
	 */
	public static class Home extends Activity {
	}

	public static class Settings extends PreferenceActivity {
	}

	public static class Panes extends FragmentActivity {
	}

	/** A splash that loads for the app, then starts its Home. */
	public static class Splash extends ApplicationLoader {
		/**
		 * The list is static and synchronized because load() runs on a worker thread while the
		 * test thread reads the list; it records the name of each thread that ran a load.
		 */
		static final List<String> loads = Collections.synchronizedList(new ArrayList<String>());

		public Splash() {
			super(Home.class);
			// The test below checks that at least these 600 ms pass between setup and the start of
			// Home.
			minLoadTime = 600;
		}

		@Override
		public void load() {
			loads.add(Thread.currentThread().getName());
		}

		@Override
		protected Class<?>[] getMapToClasses() {
			return new Class<?>[] { Home.class };
		}
	}

	@After
	public void analyticsOff() {
		// ANALYTICS_ENABLED is a static flag, so it is reset after every test.
		Application.ANALYTICS_ENABLED = false;
	}

	@Test
	public void frameworkActivitiesKeepTheCurrentActivityAndHandOverObjectsOnce() {
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		assertSame(home.get(), Application.getActivity());
		Object shared = new Object();
		// The returned int is the only key the next activity needs to take the object.
		int pointer = home.get().setCrossActivityObject(shared);

		// Only create and start are run here, and the next assertion expects Panes to be current
		// already, before it resumes.
		ActivityController<Panes> panes = Robolectric.buildActivity(Panes.class).create().start();
		assertSame(panes.get(), Application.getActivity());
		assertSame(shared, panes.get().getCrossActivityObject(pointer));
		// A second read with the same pointer gives null, so each hand-over works only once.
		assertNull(panes.get().getCrossActivityObject(pointer));
		panes.resume().pause();
		assertNull(Application.getActivity());

		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
		assertSame(settings.get(), Application.getActivity());
		// Home is not the current activity here, yet pausing it still leaves no activity current.
		home.pause();
		assertNull(Application.getActivity());
	}

	@Test
	public void withAnalyticsOnPageViewsAndEventsReachTheTracker() throws Exception {
		Application.ANALYTICS_ENABLED = true;
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		ActivityController<Panes> panes = Robolectric.buildActivity(Panes.class).setup();
		home.get().trackEvent("click", "news");
		panes.get().trackEvent("open", "pane");
		// the one low-priority worker takes its tasks in order: a task queued after the hits runs after them
		final CountDownLatch tracked = new CountDownLatch(1);
		Application.getBackgroundManager().addTask(BackgroundManager.PRIORITY_LOW, new CustomRunnable() {
			@Override
			public void runCode() {
				tracked.countDown();
			}
		});
		assertTrue(tracked.await(10, TimeUnit.SECONDS));
		// Lifecycle teardown runs only after the latch has shown the earlier hits went through the
		// worker.
		panes.pause().stop().destroy();
		home.pause().stop().destroy();

		// Page views use the class name, but events concatenate the Class object itself, whose
		// toString adds the "class " prefix; the trailing 0 is the event value, since trackEvent
		// was given only two strings.
		List<String> hits = GoogleAnalyticsTracker.getInstance().getDispatchedHits();
		assertTrue(hits.contains("pageview /" + Home.class.getName()));
		assertTrue(hits.contains("pageview /" + Panes.class.getName()));
		assertTrue(hits.contains("event " + Home.class + " click news 0"));
		assertTrue(hits.contains("event " + Panes.class + " open pane 0"));
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		// Custom variable slot 1 holds the screen density and slot 2 holds the application name.
		assertTrue(tracker.getCustomVar(1).startsWith("DPI="));
		assertEquals("APPLICATION.NAME=" + Application.getApplicationName(), tracker.getCustomVar(2));
	}

	@Test
	public void aLabelWrittenOutInTheManifestIsTheApplicationName() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The package's ApplicationInfo is edited in place, so the label can be replaced before
		// Application reads it.
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// labelRes is cleared so that only the plain nonLocalizedLabel string is left as the
		// label.
		info.labelRes = 0;
		info.nonLocalizedLabel = "Intranet";
		// onCreate is run again so that Application reads the name from the edited label.
		app.onCreate();
		assertEquals("Intranet", Application.getApplicationName());
	}

	@Test
	public void theLoaderLoadsInTheBackgroundThenStartsTheAppAfterItsMinimumTime() throws Exception {
		// The clock starts before setup, so the 600 ms span includes creating the splash.
		long start = System.currentTimeMillis();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		ShadowActivity shadow = shadowOf(splash.get());
		// The loader starts Home asynchronously, so the test polls until a started intent appears.
		AppFixture.waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertTrue(System.currentTimeMillis() - start >= 600);
		assertEquals(Home.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		// The load ran on a normal-priority pool worker rather than on the test's main thread.
		assertTrue(Splash.loads.get(0).startsWith("Poolworker-normal"));
		assertTrue(Application.isFirstTimeStartingUp());
		// Creating a second splash is enough to clear the first-start flag.
		Robolectric.buildActivity(Splash.class).create();
		assertEquals(false, Application.isFirstTimeStartingUp());
	}

	@Test
	public void theTransitionManagerStartsMappedActivitiesWithItsAnimations() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ActivityTransitionManager transitions = ActivityTransitionManager.getInstance();
		// Both animation pairs are set through static setters, so they apply to every later
		// transition.
		ActivityTransitionManager.setStartActivityAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		ActivityTransitionManager.setFinishActivityAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		transitions.registerActivityToMap(Home.class, WebViewActivity.class);

		// Home was mapped to WebViewActivity, so asking for Home starts WebViewActivity with the
		// fade-in enter animation.
		transitions.startActivity(home, Home.class);
		ShadowActivity shadow = shadowOf(home);
		assertEquals(WebViewActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals(android.R.anim.fade_in, shadow.getPendingTransitionEnterAnimationResourceId());

		// Settings has no mapping and starts as itself; the request code 7 is also copied into the
		// "requestCode" extra.
		transitions.startActivityForResult(home, Settings.class, 7);
		Intent forResult = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Settings.class.getName(), forResult.getComponent().getClassName());
		assertEquals(7, forResult.getIntExtra("requestCode", 0));

		home.finish();
		// Finishing uses the finish pair, so slide_out_right becomes the exit animation.
		assertEquals(android.R.anim.slide_out_right, shadow.getPendingTransitionExitAnimationResourceId());
	}
}
