/*
 * Startup screen that settles the provider, loads a splash background, registers for push messages
 * and then logs in or opens a login or provider screen. The splash load and device registration
 * run alongside the main flow. The provider id is read from preferences as a string or, failing
 * that, as an int. With no provider the user picks private or business use. A provider other than
 * "1" has its preferences refreshed in the background when the check flag allows it. Every path
 * other than business use ends in performLogin.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.listeners.TaskCompletedListener;
import nl.raltedor.wego.activities.tasks.LoginTask;
import nl.raltedor.wego.communication.WennetCommunicator;
import nl.raltedor.wego.model.ProviderPreferences;
import nl.raltedor.wego.util.AlertDialogManager;
import nl.raltedor.wego.util.PreferencesUtil;
import nl.raltedor.wego.util.StringUtils;

public class SetupActivity extends Activity {

	private static final String LOG_TAG = "SetupActivity";

	private SharedPreferences prefs;
	private Context currentActivity;
	private ProgressDialog progDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;

		prefs = getSharedPreferences("preferences", MODE_PRIVATE);

		LoadSplashscreenTask loadSplashscreenTask = new LoadSplashscreenTask(
				getWindow());
		loadSplashscreenTask.execute();

		// Registration runs on a separate thread so that the service start and the GCM checks stay
		// off the UI thread; the thread is never joined.
		Thread thread = new Thread() {
			@Override
			public void run() {
				registerDevice();
			}
		};
		thread.start();

		String providerId;

		// The id may be stored as a String or an int. An int makes getString throw
		// ClassCastException, and then a negative int counts as unknown: a stored 7 becomes "7",
		// and -1 becomes null.
		try {
			providerId = prefs.getString("paramProviderId", null);
		} catch (ClassCastException e) {
			int id = prefs.getInt("paramProviderId", -1);
			if (id < 0) {
				providerId = null;
			} else {
				providerId = "" + id;
			}
		}

		if (providerId == null) {
			Log.d(LOG_TAG, "Provider unknown. Ask for it.");

			List<String> options = new ArrayList<String>();
			options.add(getString(R.string.option_private));
			options.add(getString(R.string.option_business));
			String[] optionsArray = options.toArray(new String[0]);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog can't be cancelled, so the user must pick one of the two options.
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.dialog_choose_type_of_user));
			builder.setItems(optionsArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						Log.d(LOG_TAG, "Private use choosen");
						// Private use stores the default preferences before logging in.
						PreferencesUtil.saveDefaults(prefs);
						performLogin();
						
						break;
					case 1:
						Log.d(LOG_TAG, "Business use choosen.");
						// Business use moves to provider selection, and this screen does not log
						// in on that path.
						performSelectProvider();
						break;
					default:
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (!"1".equalsIgnoreCase(providerId) &&
				prefs.getBoolean("PARAM_CHECK_CMS_PROVIDER", true)) {
			// Reached for any provider other than "1" (compared ignoring case) while
			// PARAM_CHECK_CMS_PROVIDER is true or unset; login waits until the check finishes.
			CheckPreferencesTask checkTask = new CheckPreferencesTask();
			checkTask.execute(providerId);
		} else {
			performLogin();
		}
	}

	private void performLogin() {
		String loginName = prefs.getString("paramLoginEmailAddress", null);
		String password = prefs.getString("paramLoginPassword", null);

		// Auto-login needs the flag, which is true when unset, plus stored email and password that
		// both have text; otherwise the login screen opens.
		if (prefs.getBoolean("paramLoginAutomatically", true)
				&& StringUtils.hasText(loginName)
				&& StringUtils.hasText(password)) {
			// A new spinner is created for each login attempt and handed to LoginTask.
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage(getString(R.string.spinner_message_logging_in));
			progDialog.show();
			
			// Logging in automatically.
			LoginTask login = new LoginTask(currentActivity, progDialog,
					new TaskCompletedListener() {
						@Override
						public void completedUnsuccesfully() {
							startActivity(new Intent(currentActivity, LoginActivity.class));
						}

						@Override
						public void completedSuccesfully() {
							// On success the main screen class comes from the application, not
							// from this activity.
							startActivity(new Intent(currentActivity, ((WeGoApplication) getApplicationContext()).getMainActivity()));
						}
					});
			login.execute(loginName, password);
		} else {
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	private void performSelectProvider() {
		startActivity(new Intent(this, ProviderSelectActivity.class));
	}

	private void registerDevice() {
		// This registration intent is sent on every start, whatever enablePushNotifications
		// says.
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// A broadcast PendingIntent with an empty intent is passed as the "app" extra.
		registrationIntent.putExtra(
				"app",
				PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", ((WeGoApplication) getApplicationContext()).getGCMSenderId());
		startService(registrationIntent);
		// The GCM checks and registration run only when enablePushNotifications is true or unset.
		if (prefs.getBoolean("enablePushNotifications", true)) {
			Log.d(LOG_TAG, "Starting registration for push notifications");
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);
			Log.d(LOG_TAG, regId);
			// register is called only when no registration id is stored yet; a stored id is kept
			// as it is.
			if (regId.equals("")) {
				GCMRegistrar.register(this, ((WeGoApplication) getApplicationContext()).getGCMSenderId());
			} else {
				Log.d(LOG_TAG, "Already registered");
			}
		}
	}

	private class CheckPreferencesTask extends
			AsyncTask<String, Integer, ProviderPreferences> {
		/**
		 * Set only when the fetch throws, so a failure can be told apart from a plain null result.
		 */
		private String error;

		@Override
		protected ProviderPreferences doInBackground(String... params) {
			ProviderPreferences retval = null;
			try {
				retval = WennetCommunicator.getInstance(prefs, currentActivity)
						.getPreferences(params[0]);
			} catch (Exception e) {
				error = e.getMessage();
			}
			return retval;
		}

		@Override
		protected void onPostExecute(ProviderPreferences result) {
			if (result != null) {
				// Check new version
				if (PreferencesUtil.isNewVersion(prefs, result)) {
					Log.d(LOG_TAG,
							"New version received of preferences for provider id = "
									+ result.getProviderId());
					PreferencesUtil.save(prefs, result, currentActivity);
				}
			} else {
				// A null result with no error shows no alert.
				if (error != null) {
					AlertDialogManager.showAlertDialog(currentActivity,
							getString(R.string.alert_error_provider_id_title),
							getString(R.string.alert_error_provider_id_message));
				}
			}
			// Login goes ahead whether the check succeeded, failed or brought nothing new.
			performLogin();
		}
	}

	private class LoadSplashscreenTask extends
			AsyncTask<Object, Integer, Bitmap> {

		/**
		 * The window is captured when the task is built and is used later on the UI thread.
		 */
		private Window window;

		public LoadSplashscreenTask(Window window) {
			this.window = window;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			return PreferencesUtil.getSplashScreen(prefs, currentActivity);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// With no bitmap, the window keeps its default background.
			if (result != null) {
				window.setBackgroundDrawable(new BitmapDrawable(result));
			}
		}
	}
}
