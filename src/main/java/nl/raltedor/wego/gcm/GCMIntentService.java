package nl.raltedor.wego.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.RatingAndReviewActivity;
import nl.raltedor.wego.activities.SetupActivity;

/**
 * Runs GCM registration and message intents handed over by GCMReceiver on the IntentService worker
 * thread. A partial wake lock taken in runIntentInService is held for each intent while it is
 * handled.
 */
public class GCMIntentService extends IntentService {

	// The LOG TAG
	private static final String LOG_TAG = "GCMIntentService";
	public static final String SENDER_ID = "564843808373";
	private SharedPreferences prefs;

	/**
	 * One wake lock is shared by every instance. Each started intent acquires it once, and each
	 * handled intent releases it once.
	 */
	private static PowerManager.WakeLock sWakeLock;
	/**
	 * The class object is the monitor, so static code can synchronize without an instance.
	 */
	private static final Object LOCK = GCMIntentService.class;

	/**
	 * Creates a new {@link GCMIntentService} instance to register for GCM
	 * service.
	 */

	public GCMIntentService() {
		this(SENDER_ID);
	}

	/**
	 * Creates a new {@link GCMIntentService} instance. The given name is
	 * ignored; the sender id is used as the worker thread name.
	 */
	public GCMIntentService(String name) {
		super(SENDER_ID);
		Log.d(LOG_TAG, "Registering with senderId " + SENDER_ID);
	}

	/**
	 * This method runs in main thread. {@link IntentService} takes care of
	 * using background thread for intent handling. A wakelock is acquired here
	 * so that the Service can be guaranteed to stay alive. It is released in
	 * onHandleIntent, though, when the event has been processed.
	 */

	static void runIntentInService(Context context, Intent intent) {

		// Ensure a synchronized wakelock throughout the GCM processing.
		synchronized (LOCK) {
			// The wake lock is created only on the first call and reused afterwards. By default it
			// is reference counted, so every acquire needs exactly one release in onHandleIntent.
			if (sWakeLock == null) {
				// This is called from BroadcastReceiver, there is no
				// init.
				PowerManager pm = (PowerManager) context
						.getSystemService(POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"my_wakelock");
			}
		}
		// Acquire here and release onHandleIntent after registration
		// or handling messages.
		sWakeLock.acquire();
		// The received broadcast intent is redirected to this service and keeps its action and
		// extras.
		intent.setClassName(context, GCMIntentService.class.getName());
		context.startService(intent);
	}

	/**
	 * Service's intent handling method. Background thread called by
	 * IntentService.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {

		Log.d(LOG_TAG, "(WeGo) in onHandleIntent");
		// prefs must be set before handleRegistration reads it. Intents are handled one at a time
		// on the single worker thread.
		prefs = this.getApplicationContext().getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		// handle intent under wake lock
		try {
			String action = intent.getAction();

			// Any other action does nothing except release the wake lock.
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(intent);
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				// process regular messages
				handleMessage(intent);
			}
		} finally {
			// Releasing in finally returns the lock acquired in runIntentInService even when
			// handling throws.
			synchronized (LOCK) {
				sWakeLock.release();
			}
		}
	}

	/**
	 * Handles incoming messages
	 * 
	 * @param intent
	 *            the Intent
	 */
	private void handleMessage(Intent intent) {
		// The text of the "message" extra is shown in the notification, passed to the opened
		// activity and broadcast to open screens.
		String message = intent.getExtras().getString("message"); // use key
																	// "message"
		Log.d(LOG_TAG, "handle message: " + message);

		// Builds the notification shown for the incoming message.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.app_icon_64px)
				.setContentTitle(getString(R.string.notification_title_reservation))
				.setContentText(message);
		Intent resultIntent = new Intent(this, ((WeGoApplication)getApplicationContext()).getMainActivity());

		// Check for a rating and review request; a push without text opens the main activity
		if (message != null && message.startsWith("Beoordeel")) {
			// start Rating and Reviewing intent
			resultIntent = new Intent(this, RatingAndReviewActivity.class);
			Log.d(LOG_TAG, "Going to rate and review");
		}

		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Pass a string of message(s) to the next activity
		resultIntent.putExtra("message", message);

		// Broadcast the message so that listening screens can update
		Intent updateUI = new Intent("nl.raltedor.wego.DISPLAY_MESSAGE");
		updateUI.putExtra("message", message);
		sendBroadcast(updateUI);

		// This ensures that navigating backward from the Activity leads out of
		// the app to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(SetupActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT makes a later message overwrite the extras of
		// the existing PendingIntent, so tapping shows the newest message.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		// Notifications always use id 1, so a new message replaces the one already shown.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = mBuilder.getNotification();
		notification.defaults |= Notification.DEFAULT_SOUND;
		// mId allows you to update the notification later on.
		mNotificationManager.notify(1, notification);
	}

	private void handleRegistration(Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		// The registration id, unregistered and error extras are checked independently, so one
		// intent can trigger more than one branch.
		if (registrationId != null) {
			// handle registration
			Log.d(LOG_TAG, "Registered OK with Id=" + registrationId);

			// Store the Device Token in the preferences
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("device_token", registrationId);
			// commit writes synchronously, so the token is stored before the server registration
			// starts.
			editor.commit();
			// The server call runs on its own AsyncTask thread. Its Boolean result is never read.
			RegisterDeviceTask task = new RegisterDeviceTask();
			task.execute(registrationId);

		}

		if (unregistered != null) {
			// unregister success, so plain cleanup here.
			Log.d(LOG_TAG, "Unregistered OK");
		}

		if (error != null) {
			Log.e(LOG_TAG, error);
			// SERVICE_NOT_AVAILABLE is logged only at error level; any other error is logged a
			// second time at info level.
			if (!"SERVICE_NOT_AVAILABLE".equals(error)) {
				Log.i(LOG_TAG, "Received error: " + error);
			}
		}
	}

	/**
	 * An AsyncTask for registering the current Device for Receiving Push
	 * Notifications
	 */
	private class RegisterDeviceTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Always returns true. Exceptions from registerDevice are not caught here.
		 */
		@Override
		protected Boolean doInBackground(String... deviceToken) {

			((WeGoApplication) getApplicationContext()).getBmuService()
					.registerDevice(deviceToken[0]);

			return true;
		}
	}

	private String getSenderId() {
		WeGoApplication application = (WeGoApplication)getApplicationContext();
		return application.getGCMSenderId();
	}
}
