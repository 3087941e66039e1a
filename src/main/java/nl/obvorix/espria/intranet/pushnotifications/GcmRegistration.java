/*
 * Registers the device with Google Cloud Messaging and then reports the resulting registration id
 * to the Espria site, with the owning activity forwarding its onCreate, onResume, onPostResume and
 * onPause calls here. onCreate checks for Play Services, restores saved state and starts any
 * missing step. GCM registration runs in an AsyncTask, and its success chains into the Espria
 * request queued on the application's background manager. The registration id and the
 * registered-at-Espria flag persist in private shared preferences, stamped with the app version
 * name. While resumed, a local broadcast of newly validated credentials retries whatever step is
 * still missing.
 */
package nl.obvorix.espria.intranet.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.obvorix.espria.intranet.Application;
import nl.obvorix.espria.intranet.util.Credentials;
import nl.obvorix.espria.intranet.webview.AuthenticationHelper;
import nl.obvorix.framework.app.Activity;
import nl.obvorix.framework.net.ConnectionManager;
import nl.obvorix.framework.net.UrlConnector;
import nl.obvorix.framework.threading.CustomRunnable;
import nl.obvorix.framework.util.StringUtils;
import nl.obvorix.framework.util.debug.Debug;

import org.json.JSONObject;

/**
 * Registers the device at Google Cloud Messaging and registers the received
 * registration id at Espria.
 */
public class GcmRegistration {

    /**
     * Preference key for the version name the saved state belongs to; a different version makes
     * load discard the saved state.
     */
    public static final String SHARED_PREFERENCES_STRING_APP_VERSION_NAME = "nl.obvorix.espria.intranet.pushnotifications.GcmRegistration.VERSION";

    public static final String SHARED_PREFERENCES_STRING_REGISTRATION_ID = "nl.obvorix.espria.intranet.pushnotifications.GcmRegistration.REGISTRATIONID";

    public static final String SHARED_PREFERENCES_BOOLEAN_IS_REGISTERED_AT_ESPRIA = "nl.obvorix.espria.intranet.pushnotifications.GcmRegistration.IS_REGISTERED_AT_ESPRIA";

    /**
     * Substitute your own sender ID here.
     */
    public static final String GCS_SENDERID = "YOUR_GCM_SENDER_ID";

    public static final String TAG = "CloudMessagingActivity";

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set only in onCreate when Play Services are available; the broadcast receiver uses it to
     * tell whether registration may run.
     */
    private GoogleCloudMessaging gcm;

    private final Activity activity;

    /**
     * Whether the current registration id was accepted by Espria; persisted so a successful report
     * is not repeated.
     */
    private boolean registeredAtEspria;

    private String registrationId;

    private final String currentAppVersionName;

    private final BroadcastReceiver onCredentialsValidatedBroadcastListener;

    public GcmRegistration(Activity activity) {
        this.activity = activity;

        try {
            // Read once here so load, save and the Espria URL all use the same version name.
            this.currentAppVersionName = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is treated as fatal, so the final field is always set.
            throw new RuntimeException("Could not get package name: " + e);
        }

        // When new credentials are validated, it retries the registration steps that are still
        // missing, if Play Services were found.
        this.onCredentialsValidatedBroadcastListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action check guards against any other intent reaching this receiver.
                if (gcm != null && AuthenticationHelper.LOCAL_BROADCAST_NEW_CREDENTIALS_VALIDATED.equals(intent.getAction())) {
                    registerGcmAndEspriaRegistrationIdsIfNotAlreadyRegistered();
                }
            }
        };
    }

    /**
     * Without Play Services, gcm stays null, and the receiver leaves the registration alone.
     */
    public void onCreate(Bundle savedInstanceState) {
        // checkPlayServices may also show a recovery dialog before this returns false.
        if (!checkPlayServices()) {
            Log.i(TAG, "No valid Google Play Services APK found. Aborting push configuration.");
        } else {
            gcm = GoogleCloudMessaging.getInstance(this.activity);
            // load must run before the check below, because that check reads the fields load
            // fills.
            load();
            registerGcmAndEspriaRegistrationIdsIfNotAlreadyRegistered();
        }
    }

    private void registerGcmAndEspriaRegistrationIdsIfNotAlreadyRegistered() {
        // Without a stored id the GCM step runs first and, on success, chains into the Espria
        // step; with an id, only the Espria step can still be missing.
        if (StringUtils.isEmpty(registrationId)) {
            registerForGcmInBackground();
        } else {
            if (!registeredAtEspria) {
                registerForEspriaInBackground();
            }
        }
    }

    /**
     * Listens for aquired auth credentials
     */
    public void onResume() {
        // Paired with onPause, so retries after new credentials happen only while the activity is
        // resumed.
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.onCredentialsValidatedBroadcastListener, new IntentFilter(AuthenticationHelper.LOCAL_BROADCAST_NEW_CREDENTIALS_VALIDATED));
    }

    public void onPause() {
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.onCredentialsValidatedBroadcastListener);
    }

    private void load() {
        SharedPreferences prefs = getGCMPreferences();

        String savedAppVersionName = prefs.getString(SHARED_PREFERENCES_STRING_APP_VERSION_NAME, null);
        // A first run has no saved version, so the comparison with null is false and the state
        // starts empty; for example, a saved "1.2" against a current "1.3" also resets, forcing
        // both steps again.
        boolean isSameAppVersion = this.currentAppVersionName.equalsIgnoreCase(savedAppVersionName);

        if (!isSameAppVersion) {
            // reset push notification registration for new app versions
            Log.i(TAG, "App version changed, resetting push registration.");
            this.registrationId = null;
            this.registeredAtEspria = false;
        } else {
            // Read only when the version matches, so an id from an older version is never reused.
            this.registrationId = prefs.getString(SHARED_PREFERENCES_STRING_REGISTRATION_ID, "");
            this.registeredAtEspria = prefs.getBoolean(SHARED_PREFERENCES_BOOLEAN_IS_REGISTERED_AT_ESPRIA, Boolean.FALSE);
        }
    }

    private void save() {
        SharedPreferences prefs = getGCMPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCES_STRING_REGISTRATION_ID, this.registrationId);
        editor.putBoolean(SHARED_PREFERENCES_BOOLEAN_IS_REGISTERED_AT_ESPRIA, this.registeredAtEspria);
        // Stamping the current version makes the next load on this version trust the saved id and
        // flag.
        editor.putString(SHARED_PREFERENCES_STRING_APP_VERSION_NAME, this.currentAppVersionName);
        // apply writes to disk asynchronously; the in-memory fields already hold the new values.
        editor.apply();
    }

    private SharedPreferences getGCMPreferences() {
        // Uses the class's simple name as the preferences file name.
        return this.activity.getSharedPreferences(GcmRegistration.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private void registerForGcmInBackground() {
        new AsyncTask<Void, Integer, String>() {

            protected String doInBackground(Void... params) {
                String currentRegistrationId = null;
                try {
                    // Blocking network call; this is why it runs in doInBackground and not on the
                    // main thread.
                    currentRegistrationId = GcmRegistration.this.gcm.register(GCS_SENDERID);
                } catch (IOException ex) {
                    // on error, don't keep trying to register
                    Log.d(TAG, "Failed to receive Google Cloud Messaging registration Id", ex);
                }
                // Null on failure, which onPostExecute ignores, so the next attempt comes only
                // from a later onCreate or credentials broadcast.
                return currentRegistrationId;
            }

            // Runs on the main thread once the background call finishes.
            protected void onPostExecute(String registrationId) {
                super.onPostExecute(registrationId);

                if (!StringUtils.isEmpty(registrationId)) {
                    Log.d(TAG, "Successfully received a Google Cloud Messaging registrationID");

                    GcmRegistration.this.registrationId = registrationId;
                    // Saving before the Espria step keeps the id even if that step fails, so a
                    // retry goes straight to the Espria step.
                    save();

                    registerForEspriaInBackground();
                }
            }
        }.execute();

    }

    private void registerForEspriaInBackground() {
        final Credentials credentials = Credentials.getInstance();
        // Without stored credentials nothing is sent; a later credentials-validated broadcast
        // retries this step.
        if (!credentials.hasCredentials()) {
            Log.d(TAG, "No Espria credentials, not registering Google Cloud Messaging registrationID");
        } else {
            Application.getBackgroundManager().addTask(new CustomRunnable() {
                public void runCode() {
                    String urlEncodedRegistrationId = null;
                    try {
                        // Encodes the id for the query string, e.g. "a b" becomes "a+b".
                        urlEncodedRegistrationId = URLEncoder.encode(GcmRegistration.this.registrationId, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        Debug.e("Failed to URL encode GCM registrationId");
                        return;
                    }
                    // The first placeholder takes the encoded id and the second the app version
                    // name.
                    String url = String.format(Application.WEBSITE_ROOT + "spring-dispatcher/mobiledevice/add?key=%1$s&type=android&version=%2$s", urlEncodedRegistrationId, GcmRegistration.this.currentAppVersionName);
                    UrlConnector uc = ConnectionManager.getInstance().get();
                    uc.setCredentials(credentials.getUsername(), credentials.getPassword());
                    uc.setUrl(url, UrlConnector.HTTP_GET);

                    boolean success = false;
                    String message = "";

                    try {
                        // The reply is decoded as UTF-8 JSON and must carry a boolean "success"
                        // and a string "message".
                        JSONObject response = new JSONObject(new String(uc.execute(), "utf-8"));
                        success = response.getBoolean("success");
                        message = response.getString("message");

                    } catch (Exception e) {
                        // Any error in the request, decoding or parsing counts as a failure, with
                        // the exception text as the message.
                        success = false;
                        message = e.toString();
                    }

                    if (success) {
                        Debug.d("Successfully registered at espria");
                        // remember we are registered, so this method does not have to be called again
                        GcmRegistration.this.registeredAtEspria = true;
                        // Persists the flag so later onCreate calls skip this request for the same
                        // id and version.
                        save();
                    } else {
                        Debug.d("Failed to registered push registrationId at espria" + ", message returned: " + message);
                    }
                }

            });

        }
    }

    /**
     * Only re-checks Play Services so the recovery dialog can reappear; the result is ignored and
     * gcm is not created here.
     */
    public void onPostResume() {
        // Check device for Play Services APK.
        checkPlayServices();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Only SUCCESS counts as available; any other code makes the caller skip push setup.
        boolean available = resultCode == ConnectionResult.SUCCESS;
        if (!available) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Shown only for errors the user can resolve; other failures are merely logged.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
        }
        return available;
    }
}
