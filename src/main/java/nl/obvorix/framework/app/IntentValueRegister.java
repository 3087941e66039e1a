/*
 * Process-wide singleton that stores objects under increasing integer pointers, so only an int
 * needs passing; get removes the entry, making each pointer single-use.
 */
package nl.obvorix.framework.app;

import java.util.HashMap;
import java.util.Map;

public class IntentValueRegister
{
	private static IntentValueRegister instance;
	private static int pointerCounter = 0;

	private Map<Integer, Object> values;

	private IntentValueRegister()
	{
		values = new HashMap<Integer, Object>();
	}

	public final static synchronized IntentValueRegister getInstance()
	{
		if (instance == null)
			instance = new IntentValueRegister();
		return instance;
	}

	private int getNewid()
	{
		// Starts at 0 and advances only inside the synchronized put.
		return pointerCounter++;
	}

	public synchronized int put(Object value)
	{
		int pointer = getNewid();
		values.put(pointer, value);
		return pointer;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T get(int pointer)
	{
		Object obj = values.get(pointer);
		values.remove(pointer);
		return (T) obj;
	}

	public synchronized void clear()
	{
		values.clear();
	}
}
