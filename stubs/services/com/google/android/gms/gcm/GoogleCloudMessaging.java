/*
 * Stand-in for Google Cloud Messaging (the push service, which lives on the device and on
 * Google's servers). register hands out a registration id derived from the sender ids and the
 * app's package, so the same pair always gets the same id.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// This gives a new object on each call, whereas Play services hands back one shared
		// instance.
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		StringBuilder key = new StringBuilder(context.getPackageName());
		for (String senderId : senderIds) {
			key.append(':').append(senderId);
		}
		try {
			StringBuilder id = new StringBuilder("APA91");
			for (byte b : MessageDigest.getInstance("SHA-256").digest(key.toString().getBytes("UTF-8"))) {
				id.append(String.format("%02x", b));
			}
			return id.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
