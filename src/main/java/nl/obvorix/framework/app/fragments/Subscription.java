package nl.obvorix.framework.app.fragments;

/**
 * Object representing a subscription. It allows for the FragmentActivity to always notify the correcte object. It also allows the FragmentActivity to include a stateMask to keep tie of
 * where your fragment is subscribed to.
 * 
 * 
 */
public class Subscription {

	private int eventId;
	private Fragment destination;
	private int stateMask;

	/**
	 * Constructor, connecting the destination to the specific eventId.
	 * 
	 * @param eventId
	 * @param destination
	 */
	public Subscription(int eventId, Fragment destination) {
		// The eventId is not validated, so any int is accepted.
		if (destination == null) {
			throw new IllegalArgumentException("destination is null, aborting.");
		}

		this.eventId = eventId;
		this.destination = destination;
		// -1 is the "no mask yet" sentinel. With all bits set, the subscription matches every
		// state until when() is called.
		stateMask = -1;
	}

	/**
	 * Retrieve the event ID for which this subscription is configured
	 * 
	 * @return event id of the subscription
	 */
	public int getEventId() {
		return eventId;
	}

	/**
	 * Fragment that needs to be notified of the given event
	 * 
	 * @return destination/owner of the subscription
	 */
	public Fragment getDestination() {
		return destination;
	}

	/**
	 * Get the computed statemask
	 * 
	 * @return current statemask
	 */
	public int getStateMask() {
		return stateMask;
	}

	/**
	 * Add statemask to subscription. This way the FragmentActivity knows where to start listening and where to stop listening
	 * 
	 * @param mask Mask of the statement
	 * @return Current instance so you can chain method calls together
	 */
	public Subscription when(int mask) {
		if (stateMask == -1) {
			// The first call replaces the sentinel. Without this, OR-ing into -1 would keep all
			// bits set and the mask would have no effect.
			stateMask = mask;
		} else {
			stateMask |= mask;
		}

		return this;
	}
}
