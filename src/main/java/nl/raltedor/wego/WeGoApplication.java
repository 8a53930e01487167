/*
 * Sets up process-wide state when the app starts. It loads the private preferences, builds a
 * shared ImageDownloader and a BMUService over those preferences, then either starts the location
 * publishing service or, if publishing is off, removes all stored user locations. Activities reach
 * the shared service and downloader through the getters. The BMUService field is read and replaced
 * only under the application's own monitor, so getBmuService and clear see a consistent reference.
 */
package nl.raltedor.wego;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import nl.raltedor.wego.activities.MainTabActivity;
import nl.raltedor.wego.persistency.DeelautoPersistencyManager;
import nl.raltedor.wego.service.BMUService;
import nl.raltedor.wego.service.PublishLocationService;
import nl.raltedor.wego.util.ImageDownloader;
import nl.raltedor.wego.util.PreferencesUtil;

public class WeGoApplication extends Application {

	private static final String GA_PROJECT_ID = "YOUR_GA_PROJECT_ID";

	private SharedPreferences prefs;

	private BMUService bmuService;
	private ImageDownloader imageDownloader;

	@Override
	public void onCreate() {
		// Must be assigned before clear() below, because clear passes these preferences into the
		// new BMUService.
		prefs = getSharedPreferences(WeGoPreferences.PREFS_DATA_STORAGE, MODE_PRIVATE);

		// create imagedownloader
		imageDownloader = new ImageDownloader();
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		clear();

		// preload the AsyncTask class on the main thread
		try {
			// A missing class is swallowed, since a failed preload only skips the warm-up.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}

		super.onCreate();

		// initilize publish location service when enabled in the preferences
		// and start the service when enabled...
		if (PreferencesUtil.isPublishLocationEnabled(getSharedPreferences(
				WeGoPreferences.PREFS_DATA_STORAGE, MODE_PRIVATE))) {

			Intent publishLocationService = new Intent(this,
					PublishLocationService.class);

			startService(publishLocationService);
		} else {

			// when disabled remove all locations
			DeelautoPersistencyManager.getInstance(this)
					.removeAllUserLocations();
		}
	}

	public final BMUService getBmuService() {

		// Locks the same monitor as clear, so a reader gets the instance that clear assigned last.
		synchronized (this) {
			return bmuService;
		}
	}

	public final ImageDownloader getImageDownloader() {
		return imageDownloader;
	}

	public void clear() {
		synchronized (this) {
			
			synchronized (this) {
				// Replaces the service with a new instance rather than resetting it, so code still
				// holding the old reference keeps using the old one.
				bmuService = new BMUService(prefs, this);
			}
		}
	}

	public Class getMainActivity() {
		return MainTabActivity.class;
	}

	public String getGCMSenderId() {
		return "YOUR_GCM_SENDER_ID";
	}

	public String getGAProjectId() {
		return GA_PROJECT_ID;
	}
}
