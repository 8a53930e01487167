// Stand-in for Google Analytics v1 (com.google.android.apps.analytics.GoogleAnalyticsTracker): logs
// what it would track.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String LOG_TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.d(LOG_TAG, "session " + accountId);
	}

	public void trackPageView(String page) {
		Log.d(LOG_TAG, "page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(LOG_TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * Sends nothing here, unlike the real tracker, whose dispatch sends the queued page views and
	 * events to Google Analytics.
	 */
	public void dispatch() {
	}

	public void stopSession() {
		Log.d(LOG_TAG, "session stopped");
	}
}
