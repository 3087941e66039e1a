/*
 * Stand-in for the Google Analytics tracker (an outside analytics service that no registry
 * serves). It keeps the hits it is given in memory until dispatch, which hands them on to the
 * dispatched list instead of sending them to a server.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pending = new ArrayList<String>();
	private final List<String> dispatched = new ArrayList<String>();
	private String accountId;
	private boolean debug;
	private String productVersion;
	private final String[] customVars = new String[6];

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	public synchronized void stop() {
		this.accountId = null;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setProductVersion(String name, String version) {
		this.productVersion = name + "/" + version;
	}

	/**
	 * Slots 1 to 5 hold a variable; another index is refused.
	 */
	public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
		if (index < 1 || index >= customVars.length) {
			return false;
		}
		customVars[index] = name + "=" + value;
		return true;
	}

	public synchronized String getCustomVar(int index) {
		return customVars[index];
	}

	public synchronized void trackPageView(String page) {
		hit("pageview " + page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		hit("event " + category + " " + action + " " + label + " " + value);
	}

	/**
	 * Hands on every pending hit; false when no session was started.
	 */
	public synchronized boolean dispatch() {
		if (accountId == null) {
			return false;
		}
		dispatched.addAll(pending);
		pending.clear();
		return true;
	}

	public synchronized List<String> getDispatchedHits() {
		return new ArrayList<String>(dispatched);
	}

	private void hit(String hit) {
		pending.add(hit + (debug ? " [debug " + productVersion + "]" : ""));
	}
}
