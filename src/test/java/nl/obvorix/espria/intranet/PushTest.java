/*
 * Checks push registration. The app obtains a registration id and keeps it, the app version, and
 * whether the portal accepted it in GcmRegistration's shared preferences. It then adds the device
 * at the portal under the user's credentials. Registration runs by itself, so tests wait on those
 * preferences or on the portal's request log and device list. The triggers covered are a start
 * with stored credentials and the local broadcast of newly validated credentials. Other tests
 * cover missing Play services, an id already registered by the same or an older app version, and a
 * refused first attempt that is retried later.
 */
package nl.obvorix.espria.intranet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.obvorix.espria.intranet.pushnotifications.GcmRegistration;
import nl.obvorix.espria.intranet.util.Credentials;
import nl.obvorix.espria.intranet.webview.AuthenticationHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

@RunWith(IntranetTestRunner.class)
public class PushTest {

	@Rule
	public AppFixture app = new AppFixture();

	/**
	 * The preferences file is named after GcmRegistration's simple class name, so this reads the
	 * file the registration writes.
	 */
	private static SharedPreferences state() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(GcmRegistration.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private static boolean registeredAtPortal() {
		return state().getBoolean(GcmRegistration.SHARED_PREFERENCES_BOOLEAN_IS_REGISTERED_AT_ESPRIA, false);
	}

	/** Requests to register a device, with or without accepted credentials. */
	private long deviceRequests(String asUser) {
		// Counts the device add requests made as asUser; passing "-" counts those logged without
		// accepted credentials.
		return app.portal.getRequests().stream().filter(r -> r.contains(PortalServer.DEVICE_ADD_PATH) && r.endsWith(" " + asUser)).count();
	}

	@Test
	public void withStoredCredentialsTheDeviceIsRegisteredAtThePortal() throws Exception {
		Credentials.getInstance().save(AppFixture.USER, AppFixture.PASSWORD);
		app.start();
		AppFixture.waitFor(PushTest::registeredAtPortal);

		String registrationId = state().getString(GcmRegistration.SHARED_PREFERENCES_STRING_REGISTRATION_ID, null);
		List<Map<String, String>> devices = app.portal.getDevices(AppFixture.USER);
		// Exactly one device, keyed by the stored id, with type android and the app version, which
		// is also kept locally.
		assertEquals(1, devices.size());
		assertEquals(registrationId, devices.get(0).get("key"));
		assertEquals("android", devices.get(0).get("type"));
		assertEquals("1.0", devices.get(0).get("version"));
		assertEquals("1.0", state().getString(GcmRegistration.SHARED_PREFERENCES_STRING_APP_VERSION_NAME, null));
	}

	@Test
	public void aValidatedLoginRegistersTheWaitingId() throws Exception {
		app.start();
		AppFixture.waitFor(() -> state().contains(GcmRegistration.SHARED_PREFERENCES_STRING_REGISTRATION_ID));
		// Without credentials an id is obtained and kept, but no add request is made at all.
		assertEquals(0, deviceRequests(AppFixture.USER) + deviceRequests("-"));

		Credentials.getInstance().save(AppFixture.USER, AppFixture.PASSWORD);
		// This broadcast is what sends the waiting id to the portal.
		LocalBroadcastManager.getInstance(app.activity).sendBroadcast(new Intent(AuthenticationHelper.LOCAL_BROADCAST_NEW_CREDENTIALS_VALIDATED));
		AppFixture.waitFor(PushTest::registeredAtPortal);
		assertEquals(1, app.portal.getDevices(AppFixture.USER).size());
	}

	@Test
	public void withoutPlayServicesAValidatedLoginRegistersNothing() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on other threads are collected instead of being lost, so a crash in
		// the registration work fails the check below; the old handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// The field is static, so it is reset to SUCCESS in finally to keep later tests from
		// seeing Play services missing.
		GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_MISSING;
		try {
			app.start();
			Credentials.getInstance().save(AppFixture.USER, AppFixture.PASSWORD);
			LocalBroadcastManager.getInstance(app.activity).sendBroadcast(new Intent(AuthenticationHelper.LOCAL_BROADCAST_NEW_CREDENTIALS_VALIDATED));
			AppFixture.idle();
			// The sleep between two idles gives background work time to finish and post back
			// before the checks.
			Thread.sleep(500);
			AppFixture.idle();
		} finally {
			GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
		assertFalse(state().contains(GcmRegistration.SHARED_PREFERENCES_STRING_REGISTRATION_ID));
		assertEquals(0, deviceRequests(AppFixture.USER));
	}

	@Test
	public void aRegistrationOfThisVersionIsNotRepeatedButAnotherVersionRegistersAgain() throws Exception {
		// Seeded as if version 1.0 had already registered an id at the portal; a start with the
		// same version must send no add request.
		state().edit().putString(GcmRegistration.SHARED_PREFERENCES_STRING_APP_VERSION_NAME, "1.0")
				.putString(GcmRegistration.SHARED_PREFERENCES_STRING_REGISTRATION_ID, "earlier-id")
				.putBoolean(GcmRegistration.SHARED_PREFERENCES_BOOLEAN_IS_REGISTERED_AT_ESPRIA, true).commit();
		Credentials.getInstance().save(AppFixture.USER, AppFixture.PASSWORD);
		app.start();
		Thread.sleep(500);
		AppFixture.idle();
		assertEquals(0, deviceRequests(AppFixture.USER));
		// The first activity is taken through to destroy so the next start is a fresh one.
		app.controller.pause().stop().destroy();

		// An older stored version makes the start register again: a new id replaces earlier-id,
		// and one add request carries the current version, 1.0.
		state().edit().putString(GcmRegistration.SHARED_PREFERENCES_STRING_APP_VERSION_NAME, "0.9").commit();
		app.start();
		AppFixture.waitFor(() -> !"earlier-id".equals(state().getString(GcmRegistration.SHARED_PREFERENCES_STRING_REGISTRATION_ID, null)) && registeredAtPortal());
		assertEquals(1, deviceRequests(AppFixture.USER));
		assertEquals("1.0", app.portal.getDevices(AppFixture.USER).get(0).get("version"));
	}

	@Test
	public void aFailedAnswerIsRetriedAtTheNextTrigger() throws Exception {
		// stored credentials the portal refuses: its answer is no success
		Credentials.getInstance().save(AppFixture.USER, "outdated");
		app.start();
		// The refused attempt is logged under the dash; the short wait and idle let its answer be
		// handled before checking that it was not marked registered.
		AppFixture.waitFor(() -> deviceRequests("-") > 0);
		Thread.sleep(300);
		AppFixture.idle();
		assertFalse(registeredAtPortal());

		Credentials.getInstance().save(AppFixture.USER, AppFixture.PASSWORD);
		// Valid credentials plus the broadcast are the next trigger; exactly one accepted add
		// request and one device must result.
		LocalBroadcastManager.getInstance(app.activity).sendBroadcast(new Intent(AuthenticationHelper.LOCAL_BROADCAST_NEW_CREDENTIALS_VALIDATED));
		AppFixture.waitFor(PushTest::registeredAtPortal);
		assertEquals(1, deviceRequests(AppFixture.USER));
		assertTrue(app.portal.getDevices(AppFixture.USER).size() == 1);
	}
}
