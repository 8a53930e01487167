/*
 * Android background service that reports the device location to the server at an interval set in
 * preferences, 15 minutes by default. Each timer run asks the GPS and network providers for
 * updates for 30 seconds, resends locations that failed before, and sends the location held at
 * that moment through BMUService.locateUser. A location that is refused, or whose send throws, is
 * stored for the next run. Any preference change restarts the timer, and onDestroy stops the
 * timer, the preference listener and the location updates.
 */
package nl.raltedor.wego.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.WeGoException;
import nl.raltedor.wego.model.UserLocation;
import nl.raltedor.wego.persistency.DeelautoPersistencyManager;

public class PublishLocationService extends Service implements OnSharedPreferenceChangeListener, LocationListener {

	private static final String LOG_TAG = PublishLocationService.class.getSimpleName();

	// Wait 30 seconds
	private static final int TIME_GPS_ON = 30000;

	// Minimal 1.25 km verschil
	private static final int LISTENER_DISTANCE = 1250;

	/**
	 * A zero delay makes the first run start as soon as the timer is (re)started.
	 */
	private static final int DELAY_REFRESH_TIMER = 0;

	private LocationManager locationManager;
	private SharedPreferences prefs;

	private Timer refreshTimer;

	private DeelautoPersistencyManager persistencyManager;

	/**
	 * Set to the service itself in onCreate so the inner tasks can register and remove it as
	 * location listener.
	 */
	private LocationListener currentInstance;

	/**
	 * Written by location callbacks and read on the Timer thread.
	 */
	private volatile Location lastKnownLocation;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not restart the service after killing it unless a new start request
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		currentInstance = this;

		prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);

		persistencyManager = DeelautoPersistencyManager.getInstance(this);

		// Haal de locatiemanager op
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Als de GPS is uitgeschakeld, geef deze optie weer!
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!enabled) {
			// Geef aan dat de GPS nog geactiveerd moet worden
			Toast.makeText(this, "Activeer je GPS", Toast.LENGTH_SHORT).show();

			// Open het controlepaneel voor locatiediensten
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

			startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		// May be null, in which case runs send nothing new until a fix arrives.
		lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		startTimer(prefs);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key change, not only the interval, cancels the timer and starts a new one, which
		// runs again at once because the delay is zero.
		startTimer(sharedPreferences);
		Log.d(LOG_TAG, "New interval");
	}

	/**
	 * The interval in minutes becomes milliseconds in long arithmetic; 15 gives 900000 ms. The old
	 * timer is cancelled first so only one timer keeps running.
	 */
	private int startTimer(SharedPreferences prefs) {
		int minutes = prefs.getInt("PARAM_PUBLISH_MY_LOCATION_INTERVAL", 15);

		if (refreshTimer != null) {
			refreshTimer.cancel();
		}

		refreshTimer = new Timer();
		refreshTimer.scheduleAtFixedRate(new RefreshTask(), DELAY_REFRESH_TIMER, minutes * 60L * 1000L);

		return minutes;
	}

	@Override
	public void onDestroy() {
		// Stops the runs, the interval listener and the location updates with the service.
		refreshTimer.cancel();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class RefreshTask extends TimerTask {

		@Override
		public void run() {

			// The handler belongs to the looper of the thread that built this task, the main
			// thread when startTimer runs from onCreate. That way the update requests are made on
			// a thread with a looper rather than on the timer thread.
			startUpdatingHandler.sendEmptyMessage(0);

			// A separate one-shot timer stops the updates after TIME_GPS_ON.
			Timer t = new Timer();
			t.schedule(new TurnOffGpsTask(), TIME_GPS_ON);

			// Each stored location is removed only after the server accepts it; a refusal or an
			// exception keeps it for the next run.
			List<UserLocation> failedLocations = persistencyManager.getUserLocations();

			for (UserLocation uLoc : failedLocations) {
				try {
					if (((WeGoApplication) getApplicationContext()).getBmuService().locateUser(uLoc)) {
						persistencyManager.remove(uLoc);
					}
				} catch (WeGoException e) {
					Log.e(LOG_TAG, e.getMessage());
				}
			}

			// The location sent is the one held now; a fix from this run's 30-second window
			// arrives later and is sent on the next run.
			if (lastKnownLocation != null) {
				UserLocation userLocation = new UserLocation(new GregorianCalendar(), lastKnownLocation);
				try {
					if (!((WeGoApplication) getApplicationContext()).getBmuService().locateUser(userLocation)) {
						persistencyManager.addUserLocation(userLocation);
					}	
				} catch (WeGoException e) {
					Log.e(LOG_TAG, e.getMessage());
					persistencyManager.addUserLocation(userLocation);
				}
			}			
		}

		private Handler startUpdatingHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIME_GPS_ON, LISTENER_DISTANCE,
						currentInstance);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TIME_GPS_ON, LISTENER_DISTANCE,
						currentInstance);
			}
		};
	}

	private class TurnOffGpsTask extends TimerTask {
		@Override
		public void run() {
			// Removes this listener from both providers at once.
			locationManager.removeUpdates(currentInstance);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.lastKnownLocation = location;
		Log.d(LOG_TAG, "Location update recevied");
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
