package nl.obvorix.framework.threading;

import java.util.HashMap;

/**
 * The named results a CustomRunnable collects in runCode, handed to onCustomRunnablePostExecute.
 */
public class CustomRunnableResponse extends HashMap<String, Object> {

	/**
	 * Fixed, so serialized responses stay readable when the class changes.
	 */
	private static final long serialVersionUID = 4530398816604880373L;
}
