/*
 * Static wrapper that passes an enter and exit animation to the given activity's
 * overridePendingTransition.
 */
package nl.obvorix.framework.app;

class ApplicationSpecific
{
	private ApplicationSpecific()
	{
	}

	public final static void overridePendingTransition(android.app.Activity oldActivity, int enterAnim,
			int exitAnim)
	{
		oldActivity.overridePendingTransition(enterAnim, exitAnim);
	}

}
