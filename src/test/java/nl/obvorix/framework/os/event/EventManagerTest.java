/*
 * Checks that EventManager delivers a fired event to listeners registered for its exact class, on
 * the UI thread, and stops after the listener is unregistered.
 */
package nl.obvorix.framework.os.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import nl.obvorix.espria.intranet.AppFixture;
import nl.obvorix.espria.intranet.IntranetTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(IntranetTestRunner.class)
public class EventManagerTest {

	static class Saved implements IEvent {
	}

	static class SavedAgain extends Saved {
	}

	@Test
	public void listenersOfAnEventsClassGetItOnTheUiThreadUntilUnregistered() throws Exception {
		final List<IEvent> heard = new ArrayList<IEvent>();
		IEventListener<Saved> listener = new IEventListener<Saved>() {
			@Override
			public void eventFired(Saved event) {
				heard.add(event);
			}
		};
		EventManager events = EventManager.getInstance();
		events.registerEventListener(Saved.class, listener);

		Saved saved = new Saved();
		// Fired from another thread, delivery is queued, so nothing is heard until AppFixture.idle
		// runs the queued UI work.
		Thread firing = new Thread(() -> events.fireEvent(saved));
		firing.start();
		firing.join();
		assertTrue(heard.isEmpty());
		AppFixture.idle();
		assertEquals(List.of(saved), heard);

		// only the exact class is delivered
		events.fireEvent(new SavedAgain());
		AppFixture.idle();
		assertEquals(1, heard.size());

		// unregister returns true for a listener that was registered; after it, firing Saved
		// reaches no one.
		assertTrue(events.unregisterEventListener(Saved.class, listener));
		events.fireEvent(new Saved());
		AppFixture.idle();
		assertEquals(1, heard.size());
	}
}
