package nl.obvorix.framework.content.intent;

import android.content.Intent;

import nl.obvorix.framework.app.Activity;
import nl.obvorix.framework.app.ActivityTransitionManager;

/**
 * Helps sending email to a certain addressee(s)
 */
public class EmailIntentHelper
{
	/**
	 * Opens the mail app for sending a new mail
	 * @param activity activity calling sending the email. This could be the current, or a secondary weak reference
	 * @param subject mail subject, can be null to leave out the subject
	 * @param body mail body
	 * @param to adressee(s)
	 */
	public static final void sendEmail(Activity activity, String subject, String body, String[] to)
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// Subject and body are left off when null; the recipients array is always set.
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		if(subject != null)
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		}
		if(body != null)
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		}	    

		// Starting goes through ActivityTransitionManager, not directly through the activity.
		ActivityTransitionManager.getInstance().startActivity(activity, emailIntent);
	}
}
