package nl.obvorix.framework.os.event;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages all events that are registered. Every method returns immediately. Listeners are
 * notified asynchronously of their events.
 * 
 * Keep in mind that all listeners will be invoked on the (Main) UI thread and thus everything
 * executed within event listeners have the potential to block the UI thread and delay the
 * gesture to input.
 */
public class EventManager {

    /**
     * Message to fire an event to an event listener.
     */
    protected static final int MESSAGE_FIRE_EVENT_TO_LISTENER = 0x0001;

    private static EventManager instance;

    /**
     * The event listeners, keyed by the {@link IEvent} subclass they are registered to.
     */
    private HashMap<Class<? extends IEvent>, ArrayList<IEventListener<? extends IEvent>>> listenersMap;
    private Handler internalHandler;

    private EventManager() {
        listenersMap = new HashMap<Class<? extends IEvent>, ArrayList<IEventListener<? extends IEvent>>>();
        // Created with no Looper argument, so the handler binds to the Looper of the thread that
        // first calls getInstance, and events are delivered there.
        internalHandler = new InternalHandler();
    }

    /**
     * Lazy creation without synchronization, so this assumes every call comes from one thread.
     */
    public static final EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Register an event listener to get notified of a fired event.
     * 
     * @param clazz The event's class to register the listener to.
     * @param listener The event listener to register.
     */
    public void registerEventListener(Class<? extends IEvent> clazz, IEventListener<? extends IEvent> listener) {
        ArrayList<IEventListener<? extends IEvent>> listeners = listenersMap.get(clazz);
        if (listeners == null) {
            listeners = new ArrayList<IEventListener<? extends IEvent>>();
            listenersMap.put(clazz, listeners);
        }
        // Duplicates are not checked, so registering the same listener twice delivers each event
        // to it twice.
        listeners.add(listener);
    }

    /**
     * Unregister an event listener to get notifications of a fired event.
     * 
     * @param clazz The event's class to unregister the listener from.
     * @param listener The event listener to unregister.
     * @return <code>true</code> if a listener was unregistered, <code>false</code> if a specific listener was not found.
     */
    public boolean unregisterEventListener(Class<? extends IEvent> clazz, IEventListener<? extends IEvent> listener) {
        ArrayList<IEventListener<? extends IEvent>> listeners = listenersMap.get(clazz);
        if (listeners != null) {
            for (IEventListener<? extends IEvent> eventListener : listeners) {
                if (eventListener == listener) {
                    // Returning right after the removal keeps the loop from continuing over a list
                    // it has just changed. Only the first matching entry is removed if the
                    // listener was registered twice.
                    listeners.remove(listener);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fires the event out to all listeners and make sure they are called using {@link Handler}.
     * 
     * @param event The event to be fired to the listeners.
     */
    public void fireEvent(IEvent event) {
        // Lookup is by the exact runtime class, so listeners registered for a superclass or
        // interface of the event are not notified.
        ArrayList<IEventListener<? extends IEvent>> listeners = listenersMap.get(event.getClass());
        if (listeners != null) {
            for (IEventListener<? extends IEvent> eventListener : listeners) {
                // Each listener gets its own message carrying the listener and the event, so the
                // listener set is fixed when the event is fired, not when it is handled.
                Message message = internalHandler.obtainMessage(MESSAGE_FIRE_EVENT_TO_LISTENER, new Object[] { eventListener, event });
                message.sendToTarget();
            }
        }
    }

    private class InternalHandler extends Handler {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(final Message msg) {
            // The payload layout is fixed by fireEvent: index 0 is the listener, index 1 the
            // event.
            IEventListener<IEvent> eventListener = (IEventListener<IEvent>) ((Object[]) msg.obj)[0];
            IEvent event = (IEvent) ((Object[]) msg.obj)[1];
            eventListener.eventFired(event);
        }
    }
}
