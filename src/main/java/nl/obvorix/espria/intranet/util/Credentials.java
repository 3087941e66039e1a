/*
 * Keeps one process-wide username and password, read from the application's saved preferences,
 * together with a header map whose Authorization entry carries the matching HTTP Basic value.
 * getInstance builds and loads the instance on its first call. load, save and reset each end by
 * rebuilding the map in place, so callers that keep the map from getBasicAuthenticationHeadersMap
 * see every change.
 */
package nl.obvorix.espria.intranet.util;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;

import nl.obvorix.espria.intranet.Application;
import nl.obvorix.framework.util.StringUtils;

public class Credentials {
	public static final String TAG = "SharedPreferencesCredentials";
	
	public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
	public static final String GLOBAL_SAVED_VALUES_USERNAME = "username";
	public static final String GLOBAL_SAVED_VALUES_PASSWORD = "password";

	/**
	 * The Authorization key is put in the constructor and never removed, so the map always holds
	 * it: a Basic value when credentials exist, otherwise an empty string.
	 */
	private final HashMap<String, String> authenticationMap = new HashMap<String,String>();
	private String username;
	private String password;
	
	private static Credentials credentials;
	
	private Credentials() {
		authenticationMap.put(HTTP_HEADER_AUTHORIZATION, "");
	}
	
	/**
	 * The first call creates the instance and loads it from preferences. Later calls return that
	 * same object.
	 */
	static public Credentials getInstance() {
		if ( credentials==null ) {
			credentials = new Credentials();
			credentials.load();
		 }
		return credentials;
	}
	
	public HashMap<String, String> getBasicAuthenticationHeadersMap() {
		return authenticationMap;
	}
	
	public void updateAuthenticationMap() {
		try {
			if (hasCredentials()) {
				String usernamePassword = String.format("%s:%s", getUsername(), getPassword());
				// NO_WRAP keeps line breaks out of the header value. For example, "ann" and "pw"
				// become "ann:pw", which gives "Basic YW5uOnB3".
				String authorization = "Basic " + Base64.encodeToString(usernamePassword.getBytes("UTF-8"), Base64.NO_WRAP);
				authenticationMap.put(HTTP_HEADER_AUTHORIZATION, authorization);
			} else {
				authenticationMap.put(HTTP_HEADER_AUTHORIZATION, "");
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to generate Authorization map");
			authenticationMap.put(HTTP_HEADER_AUTHORIZATION, "");
		}
	}
	
	/**
	 * True only when StringUtils.isEmpty reports neither field empty. Callers use this to decide
	 * between sending stored values and asking for a login.
	 */
	public boolean hasCredentials() {
		return !StringUtils.isEmpty(username) && !StringUtils.isEmpty(password);
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String getPassword() {
		return this.password;
	}

	public void load() {
		SharedPreferences prefs = Application.getGlobalSavedValues();
		// A key that is absent gives null, so hasCredentials is false on first run.
		username = prefs.getString(GLOBAL_SAVED_VALUES_USERNAME, null);
		password = prefs.getString(GLOBAL_SAVED_VALUES_PASSWORD, null);
		
		if (hasCredentials()) {
			Log.d(TAG, "Loaded credentials for user: " + username);
		} else {
			Log.d(TAG, "No credentials found");
		}
		updateAuthenticationMap();
	}
	
	public void save(String username, String password) {
		Log.d(TAG, "Saving credentials for user: " + username);
		
		this.username = username;
		this.password = password;
	
		SharedPreferences.Editor prefs = Application.getGlobalSavedValuesEditor();
	
		prefs.putString(GLOBAL_SAVED_VALUES_USERNAME, this.username);
		prefs.putString(GLOBAL_SAVED_VALUES_PASSWORD, this.password);
		// commit writes synchronously, so the preferences are stored before the header map is
		// rebuilt below.
		prefs.commit();
	
		updateAuthenticationMap();
	}
	
	public void reset() {		
		Log.d(TAG, "Resetting credentials");
		// Saving nulls makes hasCredentials false, and updateAuthenticationMap then clears the
		// header.
		save(null, null);
	}

}
