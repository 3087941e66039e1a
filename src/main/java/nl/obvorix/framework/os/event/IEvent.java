package nl.obvorix.framework.os.event;

/**
 * The base class for every event in the framework.
 */
public interface IEvent {}
