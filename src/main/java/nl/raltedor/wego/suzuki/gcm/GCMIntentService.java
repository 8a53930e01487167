package nl.raltedor.wego.suzuki.gcm;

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

import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.RatingAndReviewActivity;
import nl.raltedor.wego.activities.SetupActivity;
import nl.raltedor.wego.suzuki.R;

/**
 * Handles GCM registration and message intents that GCMReceiver forwards while holding a partial
 * wake lock.
 */
public class GCMIntentService extends IntentService {

	private static final String LOG_TAG = "GCMIntentService";
	private static final Object LOCK = GCMIntentService.class;
	private static PowerManager.WakeLock sWakeLock;

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private SharedPreferences prefs;

	public GCMIntentService() {
		this(SENDER_ID);
	}

	/**
	 * The name argument is not used; the worker is always named after SENDER_ID.
	 */
	public GCMIntentService(String name) {
		super(SENDER_ID);
		Log.d(LOG_TAG, "Registering Suzuki-app with senderId " + SENDER_ID);
	}

	/**
	 * Takes the shared wake lock before starting the service, so the device stays awake until
	 * onHandleIntent releases it in its finally block; each acquire is matched by exactly one
	 * release there.
	 */
	static void runIntentInService(Context context, Intent intent) {
		synchronized (LOCK) {
			// Created once and shared by all calls; LOCK keeps concurrent callers from creating
			// two instances.
			if (sWakeLock == null) {
				final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
			}
		}
		sWakeLock.acquire();
		// Points the received broadcast intent at this service, keeping its action and extras.
		intent.setClassName(context, GCMIntentService.class.getName());
		context.startService(intent);
	}

	@Override
	public final void onHandleIntent(Intent intent) {

		prefs = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);

		try {
			final String action = intent.getAction();
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(intent);
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				handleMessage(intent);
			}

		} finally {
			// Runs even when handling throws, to balance the acquire in runIntentInService.
			synchronized (LOCK) {
				sWakeLock.release();
			}
		}
	}

	private void handleRegistration(Intent intent) {
		final String registrationId = intent.getStringExtra("registration_id");
		final String error = intent.getStringExtra("error");
		final String unregistered = intent.getStringExtra("unregistered");

		// A new registration id is stored as device_token and then sent to the BMU service in a
		// background task.
		if (registrationId != null) {
			Log.d(LOG_TAG, "Registered OK with Id=" + registrationId);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("device_token", registrationId);
			editor.commit();

			RegisterDeviceTask task = new RegisterDeviceTask();
			task.execute(registrationId);
		}

		if (unregistered != null) {
			Log.d(LOG_TAG, "Unregistered OK");
		}

		if (error != null) {
			Log.e(LOG_TAG, error);
			if (!"SERVICE_NOT_AVAILABLE".equals(error)) {
				Log.i("GCMIntentService", "Received error: " + error);
			}
		}
	}

	private void handleMessage(Intent intent) {
		String content = intent.getExtras().getString("message");

		SharedPreferences.Editor edit = prefs.edit();
		// Only the latest message is kept; each new one overwrites the previous value.
		edit.putString("PARAM_NOTIFICATION_MESSAGE", content);
		edit.commit();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.app_icon_64px)
			.setContentTitle(getString(R.string.notification_title_reservation))
			.setContentText(content);

		// Creates an explicit intent for an Activity in your app
		Intent notificationIntent = new Intent(this, ((WeGoApplication) getApplicationContext()).getMainActivity());
		// Messages starting with "Beoordeel" open the rating screen instead of the main activity;
		// a push without text opens the main activity.
		if ( content != null && content.startsWith("Beoordeel") ) {
			notificationIntent = new Intent(this, RatingAndReviewActivity.class);
		}
		
		// add flags because the activity is not started from an Activity context
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		notificationIntent.putExtra("message", content); // put message as extra info in case it should be displayed in an activity
		
		// message to display at screen
		Intent clientIntent = new Intent("nl.raltedor.wego.DISPLAY_MESSAGE");
		clientIntent.putExtra("message", content);
		// The broadcast lets a screen that is already open show the message right away.
		sendBroadcast(clientIntent);

		// This ensures that navigating backward from the Activity leads out of
		// your app to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(SetupActivity.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(notificationIntent);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras with the newest message.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 1 used below makes each new message replace the previous notification
		// rather than add another.
		Notification notification = mBuilder.getNotification();

		// play default notification sound
		notification.defaults |= Notification.DEFAULT_SOUND;

		// notificationId allows you to update the notification later on.
		mNotificationManager.notify(1, notification);
	}

	/**
	 * Registers the token with the BMU service off the service thread; the returned value is not
	 * read.
	 */
	private class RegisterDeviceTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... args) {
			String token = args[0];
			((WeGoApplication) getApplicationContext()).getBmuService().registerDevice(token);
			return Boolean.TRUE;
		}

	}

	private String getSenderId() {
		return ((WeGoApplication) getApplicationContext()).getGCMSenderId();
	}
	
}
