package nl.obvorix.espria.intranet.event;

import nl.obvorix.framework.os.event.IEvent;

/**
 * Tells the activity to go to beginning
 */
public class GoToBeginning implements IEvent {

}
