package nl.obvorix.framework.os.event;

/**
 * Interface declaring the event listeners.
 * 
 * @param <EVENT> The class to bound the event listener to.
 */
public interface IEventListener<EVENT extends IEvent> {

    /**
     * The method that will be called on event listener specific event.
     * 
     * @param event The actual event being fired.
     */
    void eventFired(EVENT event);
}
