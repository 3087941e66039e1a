package nl.obvorix.framework.lang;

/**
 * This class is meant for when no data is required when requested.
 */
public class NullObject
{

}
