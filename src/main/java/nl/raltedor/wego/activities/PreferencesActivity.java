/*
 * Builds the settings screen: each control is loaded from the private "preferences" store and
 * writes its own key back with commit() whenever it changes. The activity also registers itself as
 * the store's change listener, so onSharedPreferenceChanged re-derives the calendar widgets
 * whenever any key changes, and onCreate calls it once by hand to fill them at start. Two seek
 * bars map stored values (the search radius in metres and the publish interval) to and from a
 * 0–100 progress scale. Logout and reset go through the application's service and then open the
 * login or setup screen with FLAG_ACTIVITY_CLEAR_TOP.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.util.CalendarUtils;
import nl.raltedor.wego.util.PreferencesUtil;

public class PreferencesActivity extends DeelautoActivity implements
		OnSharedPreferenceChangeListener {

	private static final String LOG_TAG = "PreferencesActivity";

	/**
	 * Kept so that anonymous listeners and GCMRegistrar calls can pass the activity as a Context
	 * without qualifying this.
	 */
	private Activity currentActivity;
	private SharedPreferences prefs;
	/**
	 * The three calendar widgets are fields rather than locals because onSharedPreferenceChanged
	 * updates them after onCreate returns.
	 */
	private TextView calendarName;
	private CheckBox useCalendar;
	private CheckBox useCalendarNotifications;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_layout);

		currentActivity = this;

		// ANALYTICS
		tracker.trackPageView("/PreferencesActivity");

		// This local shadows the field, and both refer to the same store; the anonymous listeners
		// below capture the local.
		final SharedPreferences prefs = getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);
		this.prefs = prefs;
		// From here on, every commit to this store calls onSharedPreferenceChanged, including
		// commits made by this screen's own controls.
		prefs.registerOnSharedPreferenceChangeListener(this);

		final CheckBox checkLoginRemember = (CheckBox) findViewById(R.id.checkLoginRemember);
		// Both login flags default to true when their key has never been written.
		checkLoginRemember.setChecked(prefs.getBoolean("paramRememberMe", true));
		checkLoginRemember.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("paramRememberMe", checkLoginRemember.isChecked());
				editor.commit();
			}
		});

		final CheckBox checkLoginAutomatically = (CheckBox) findViewById(R.id.checkLoginAutomatically);
		checkLoginAutomatically.setChecked(prefs.getBoolean("paramLoginAutomatically", true));
		checkLoginAutomatically
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("paramLoginAutomatically", checkLoginAutomatically
								.isChecked());
						editor.commit();
					}

				});
		
		final CheckBox checkEnablePushNotifications = (CheckBox) findViewById(R.id.checkEnablePushNotifications);
		checkEnablePushNotifications.setChecked(prefs.getBoolean("enablePushNotifications", true));
		checkEnablePushNotifications.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("enablePushNotifications", checkEnablePushNotifications
						.isChecked());
				editor.commit();
				
				// Enabling runs the device and manifest checks, registers only when the stored
				// registration id is empty, and then logs out. Disabling only unregisters and
				// keeps the session.
				if ( checkEnablePushNotifications.isChecked() ) {
					GCMRegistrar.checkDevice(currentActivity);
					GCMRegistrar.checkManifest(currentActivity);
					if (GCMRegistrar.getRegistrationId(currentActivity).equals("")) {
						GCMRegistrar.register(currentActivity, ((WeGoApplication) getApplicationContext()).getGCMSenderId());
					}
					performLogout();
				} else {
					GCMRegistrar.unregister(currentActivity);
				}
			}
		});

		// The calendar label and checkbox share this listener, and neither writes a preference
		// itself. The checkbox's shown state is recomputed from the stored calendar id by
		// onSharedPreferenceChanged.
		OnClickListener chooseCalendarListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				CalendarUtils.chooseCalendar(prefs, currentActivity);
			}
		};

		calendarName = (TextView) findViewById(R.id.labelCalendarName);
		calendarName.setOnClickListener(chooseCalendarListener);

		useCalendar = (CheckBox) findViewById(R.id.checkUseCalendar);
		useCalendar.setOnClickListener(chooseCalendarListener);

		useCalendarNotifications = (CheckBox) findViewById(R.id.checkUseNotifications);

		// Stores only the flag; onSharedPreferenceChanged enables or disables this checkbox
		// depending on whether a calendar is chosen.
		useCalendarNotifications.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("paramUseNotifications", cb.isChecked());
				editor.commit();

			}
		});

		// Called with a null key to fill the calendar widgets once. It must come after the three
		// fields are assigned, because it dereferences them.
		onSharedPreferenceChanged(prefs, null);

		Button logoutButton = (Button) findViewById(R.id.buttonForgetMe);
		logoutButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), currentActivity.getString(R.string.message_login_removed),
						Toast.LENGTH_LONG).show();
				// The saved e-mail address and password are removed from the store before the
				// session is ended.
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("paramLoginEmailAddress");
				editor.remove("paramLoginPassword");
				editor.commit();
				performLogout();
			}
		});

		Button resetButton = (Button) findViewById(R.id.buttonResetApp);
		resetButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				performResetApp();
			}
		});

		final TextView radiusView = (TextView) findViewById(R.id.textViewRadius);
		// The stored radius is in metres, from 2000 to 20000, with a default of 5000. Progress is
		// (value − 2000) × 100 / 18000, truncated, so 5000 gives 16.67, which becomes 16.
		final int value = prefs.getInt("paramRadius", 5000);
		final int progress = (int) ( ( ( value - 2000 ) * 100.0f ) / 18000.0f);
		radiusView
		.setText(String.format(getString(R.string.label_radius), value / 1000.0f));

		final SeekBar seekBarRadius = (SeekBar) findViewById(R.id.seekBarRadius);
		// Set before the listener is attached, so this initial position does not write the radius
		// back.
		seekBarRadius.setProgress(progress);
		seekBarRadius.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// radius in steps of 250 m, from 2 km up to 20 km
				int seekBarValue = Math.round( ( ( (float)progress ) * 18000.0f ) / 100f / 250.0f );
				// The progress is scaled to steps of 250 m and rounded. Progress 16 gives 16 ×
				// 18000 / 100 / 250 = 11.52, rounded to 12, so 12 × 250 + 2000 = 5000 m, the value
				// loaded above. Progress 100 gives 20000 m.
				seekBarValue = seekBarValue * 250 + 2000;
				radiusView
				.setText(String.format(getString(R.string.label_radius), seekBarValue / 1000.0f));
				// Every progress change, including each step of a drag, commits at once rather
				// than waiting for onStopTrackingTouch.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("paramRadius", seekBarValue);
				editor.commit();

			}

		});
		
		final CheckBox checkSearchAllCars = (CheckBox) findViewById(R.id.checkSearchAllCars);
		checkSearchAllCars.setChecked(prefs.getBoolean("PARAM_SEARCH_ALL_CARS", false));
		// The radius bar is enabled only while this box is unchecked, both at load time and on
		// every click; the flag defaults to false.
		seekBarRadius.setEnabled(!checkSearchAllCars.isChecked());
		checkSearchAllCars.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("PARAM_SEARCH_ALL_CARS", checkSearchAllCars.isChecked());
				seekBarRadius.setEnabled(!checkSearchAllCars.isChecked());
				editor.commit();
			}
		});

		Button versionButton = (Button) findViewById(R.id.buttonVersion);
		PackageInfo pInfo;
		try {
			// If reading the package info fails, the error is logged and the button keeps its
			// layout text; the click handler is attached either way.
			pInfo = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			versionButton.setText(String.format(getString(R.string.button_version),
					pInfo.versionName, pInfo.versionCode));
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		versionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity,
						DisclaimerActivity.class);
				startActivity(intent);
			}
		});

		// show or hide publish my location
		View publishLocationLayout = findViewById(R.id.publishMyLocationLayout);
		// The publish-location section exists only in layouts that contain this view. Without it,
		// the whole block, including its seek bar, is skipped.
		if ( publishLocationLayout != null ) {
			// The section is visible only when PreferencesUtil.isSrail returns true for this
			// store.
			publishLocationLayout.setVisibility( PreferencesUtil.isSrail(prefs) ? View.VISIBLE : View.GONE );
	
			final TextView intervalView = (TextView) findViewById(R.id.labelPublishInterval);
			// The interval ranges from 5 to 60, with a default of 15. Progress is (interval − 5) ×
			// 100 / 55, truncated, so 15 gives 18.18, which becomes 18.
			int interval = prefs.getInt("PARAM_PUBLISH_MY_LOCATION_INTERVAL", 15);
			final int progressPublicFrequency = (int) ( ((float)( interval - 5) * 100.0f ) / 55.0f);
			intervalView
				.setText(String.format(getString(R.string.label_publish_location_frequency), interval));
	
			SeekBar seekBarPublicFrequency = (SeekBar) findViewById(R.id.seekbarPublicLocationFrequency);
			// As with the radius bar, this is set before the listener is attached, so loading does
			// not write back.
			seekBarPublicFrequency.setProgress(progressPublicFrequency);
			seekBarPublicFrequency.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
	
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
	
				public void onStartTrackingTouch(SeekBar seekBar) {
	
				}
	
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					Log.d(LOG_TAG, "progress="+progress);
					// This is the inverse mapping: 18 × 55 / 100 = 9.9, rounded to 10, plus 5
					// gives 15 again. Progress 0 gives 5 and progress 100 gives 60.
					int publishInterval = Math.round( ( ( (float)progress ) * 55.0f ) / 100f ) + 5;
					intervalView
						.setText(String.format(getString(R.string.label_publish_location_frequency), publishInterval));
					Log.d(LOG_TAG, "publishInterval="+publishInterval + " for preferences " + prefs.toString());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("PARAM_PUBLISH_MY_LOCATION_INTERVAL", publishInterval);
					editor.commit();
				}
			});
		}

	}

	/**
	 * Ends the service session, then opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, which
	 * finishes any activities above an existing LoginActivity in the task.
	 */
	private void performLogout() {

		((WeGoApplication) getApplicationContext()).getBmuService().logout();
		Intent homeIntent = new Intent(currentActivity, LoginActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);

	}

	/**
	 * The order is: log out, reset the stored preferences, broadcast the APP_RESET action to any
	 * registered receivers, then restart at SetupActivity with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private void performResetApp() {
		((WeGoApplication) getApplicationContext()).getBmuService().logout();
		PreferencesUtil.resetApp(prefs);
		Intent i = new Intent("nl.raltedor.wego.APP_RESET");
		sendBroadcast(i);	

		Intent homeIntent = new Intent(currentActivity, SetupActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// A stored id of −1, or no id at all, means no calendar, while any id of 0 or more checks
		// the box and shows that calendar's name. The key argument is ignored, so every change
		// re-derives all three widgets, as does the null-key call from onCreate.
		int calendarId = sharedPreferences.getInt("paramUserCalendarId", -1);

		useCalendar.setChecked(calendarId > -1);
		if (useCalendar.isChecked()) {
			calendarName.setText(CalendarUtils
					.getCalenderName(currentActivity, calendarId));
		} else {
			calendarName.setText(currentActivity.getString(R.string.option_no_calendar_item));
		}

		// Notifications can be toggled only while a calendar is set; the flag itself defaults to
		// true.
		useCalendarNotifications.setEnabled(useCalendar.isChecked());
		useCalendarNotifications.setChecked(sharedPreferences
				.getBoolean("paramUseNotifications", true));

	}

}
