/*
 * Contract for activities that store objects under integer pointers, track analytics events and
 * offer a generically typed findViewById.
 */
package nl.obvorix.framework.app;

import android.view.View;

import nl.obvorix.framework.app.helper.IGoogleAnalyticsHelper;

public interface IActivity extends IGoogleAnalyticsHelper{

	public abstract int setCrossActivityObject(Object obj);

	public abstract Object getCrossActivityObject(int id);
	
	public <T extends View> T findViewById(int id);
	
}
