package nl.obvorix.framework.threading;

/**
 * Callbacks of a CustomRunnable, called on the thread that created it.
 */
public interface ICustomRunnableCallback {

	/**
	 * Receives the results that runCode stored, by name.
	 */
	public void onCustomRunnablePostExecute(CustomRunnableResponse result);

	public void onCustomRunnableProgressUpdate(Object[] args);

	public void onCustomRunnableCanceledInRuntime();

	public void onFinish();
}
