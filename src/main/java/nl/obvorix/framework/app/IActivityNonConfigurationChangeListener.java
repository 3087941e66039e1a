/*
 * Callback pair that each receive a string-keyed object map, one for loading previously kept
 * objects and one for saving them.
 */
package nl.obvorix.framework.app;

import java.util.Map;

public interface IActivityNonConfigurationChangeListener {

	public void onLoadNonConfigurationChangeObjects(Map<String, Object> previousObjects);
	
	public void onSaveNonConfigurationChangeObjects(Map<String, Object> previousObjects);
	
}
