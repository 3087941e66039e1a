/*
 * Tests FragmentActivity's device-state mask, built from phone or tablet, orientation and SDK
 * flags, and fragment messaging in which each subscription is notified only when its masks fit
 * that state. They also check that values a fragment puts aside come back after the activity is
 * recreated, and that the controller fragment is stored under a fixed tag. Panes and Pane expose
 * protected framework methods to the tests.
 */
package nl.obvorix.framework.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.obvorix.espria.intranet.IntranetTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(IntranetTestRunner.class)
public class FragmentsTest {

	public static class Panes extends FragmentActivity {
		/**
		 * Exposes the protected is() check of the activity's state mask.
		 */
		boolean isIn(Integer... mask) {
			return is(mask);
		}

		Pane add(String tag) {
			Pane pane = new Pane();
			getSupportFragmentManager().beginTransaction().add(pane, tag).commit();
			// Running the pending transaction at once means the fragment is attached before add()
			// returns it.
			getSupportFragmentManager().executePendingTransactions();
			return pane;
		}
	}

	public static class Pane extends Fragment {
		final List<String> heard = new ArrayList<String>();
		Integer selection;
		HashMap<String, Object> restored;

		@Override
		public void onNotify(Subscription subscription, Object... args) {
			// Records each message as "id:first argument", or "id:-" when it came without
			// arguments.
			heard.add(subscription.getEventId() + ":" + (args == null ? "-" : args[0]));
		}

		Subscription listen(int messageId) {
			return subscribeTo(messageId);
		}

		void tell(int messageId, Object arg) {
			notify(messageId, arg);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Null on first creation; after recreation it is the map filled in
			// onSaveNonConfigurationChangeObjects.
			restored = getSavedValues(savedInstanceState);
		}

		@Override
		public void onSaveNonConfigurationChangeObjects(Map<String, Object> valuesToSave) {
			// Kept under the "selection" key, which the recreation test reads back.
			valuesToSave.put("selection", selection);
		}
	}

	@Test
	public void theStateMaskFollowsOrientationScreenSizeAndSdk() {
		Panes phone = Robolectric.buildActivity(Panes.class).setup().get();
		// With Robolectric's default qualifiers, the device counts as a portrait phone and has the
		// Honeycomb flag.
		assertTrue(phone.isIn(FragmentActivity.Phone, FragmentActivity.Portrait, FragmentActivity.Honeycomb));
		assertFalse(phone.isIn(FragmentActivity.Tablet));
		assertFalse(phone.isIn(FragmentActivity.Landscape));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aLandscapeTabletHasItsOwnMask() {
		Panes tablet = Robolectric.buildActivity(Panes.class).setup().get();
		assertTrue(tablet.isIn(FragmentActivity.Tablet, FragmentActivity.Landscape));
		assertFalse(tablet.isIn(FragmentActivity.Phone));
	}

	@Test
	public void subscriptionsAreNotifiedOnlyWhereTheirMaskFits() {
		Panes panes = Robolectric.buildActivity(Panes.class).setup().get();
		Pane list = panes.add("list");
		Pane detail = panes.add("detail");
		Pane tabletOnly = panes.add("tablet");
		list.listen(1);
		// Each when() adds a mask, and both masks here fit a portrait phone on Honeycomb.
		detail.listen(1).when(FragmentActivity.Phone).when(FragmentActivity.Portrait | FragmentActivity.Honeycomb);
		// This mask shares the Honeycomb bit with the device, yet the fragment hears nothing, so a
		// mask fits only when all of its bits are present.
		tabletOnly.listen(1).when(FragmentActivity.Tablet | FragmentActivity.Landscape | FragmentActivity.Honeycomb);
		detail.listen(2);

		// The sender is subscribed to 1 as well, so it hears its own message.
		list.tell(1, "selected");
		// Nothing listens for 3, and detail's subscription to 2 does not fire for it.
		detail.tell(3, "nobody");
		assertEquals(List.of("1:selected"), list.heard);
		assertEquals(List.of("1:selected"), detail.heard);
		assertTrue(tabletOnly.heard.isEmpty());
	}

	@Test
	public void savedValuesComeBackWhenTheActivityIsRecreated() {
		ActivityController<Panes> panes = Robolectric.buildActivity(Panes.class).setup();
		Pane list = panes.get().add("list");
		assertNull(list.restored);
		list.selection = 4;
		// Recreation destroys and rebuilds the activity; the fragment is found again by its tag
		// and holds the saved selection.
		panes.recreate();
		Pane restored = (Pane) panes.get().getSupportFragmentManager().findFragmentByTag("list");
		assertEquals(4, restored.restored.get("selection"));
	}

	@Test
	public void theControllerFragmentIsAddedUnderItsTag() {
		Panes panes = Robolectric.buildActivity(Panes.class).setup().get();
		ControllerFragment controller = new ControllerFragment();
		panes.setControllerFragment(controller);
		// setControllerFragment leaves its transaction pending, so it is run here before the
		// lookup by tag.
		panes.getSupportFragmentManager().executePendingTransactions();
		assertSame(controller, panes.getSupportFragmentManager().findFragmentByTag(FragmentActivity.TAG_CONTROLLER_FRAGMENT));
	}
}
