package nl.raltedor.wego.activities;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import nl.raltedor.wego.WeGoApplication;

/**
 * Each subclass gets an analytics session that lasts from onCreate to onDestroy.
 */
public abstract class TrackedActivity extends Activity {
	protected GoogleAnalyticsTracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tracker = GoogleAnalyticsTracker.getInstance();
		// Start the tracker, dispatching every 120 seconds
		tracker.startNewSession(((WeGoApplication)getApplicationContext()).getGAProjectId(), 120, this);
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onDestroy() {
		// Stop the tracker when it is no longer needed.
		tracker.dispatch();
		// Dispatching before stopSession sends the events still queued.
		tracker.stopSession();
		super.onDestroy();
	}
}
