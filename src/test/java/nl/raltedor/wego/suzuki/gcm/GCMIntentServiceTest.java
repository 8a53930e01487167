/*
 * Drives push registration and messages through GCMIntentService, with the stub GCMRegistrar
 * answering a registration at once by broadcast. Robolectric only records the services the app
 * starts, so the shared helpers take the recorded intent of the wanted service and run it. Other
 * helpers wait until the server holds the token the app stored as device_token, and read the
 * notification posted under id 1 and the intent its content opens. A push is a RECEIVE broadcast
 * to the app's package; a receiver turns it into a start of the service, after which the tests
 * follow the message to the screens that show it.
 */
package nl.raltedor.wego.suzuki.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gcm.GCMRegistrar;

import nl.raltedor.wego.R;
import nl.raltedor.wego.activities.LoginActivity;
import nl.raltedor.wego.activities.PreferencesActivity;
import nl.raltedor.wego.activities.RatingAndReviewActivity;
import nl.raltedor.wego.activities.SetupActivity;
import nl.raltedor.wego.activities.ShowNotificationActivity;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;
import standin.server.StandInServer;

public class GCMIntentServiceTest extends HostTest {

	/** Runs the service of the given class that the app started (a receiver does), as the device would. */
	public static void runStartedService(final Application app, final Class<? extends Service> cls) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				Intent intent = shadowOf(app).getNextStartedService();
				// getNextStartedService takes the intent off Robolectric's list, so a started
				// service of another class is dropped here and the next call looks at the one
				// after it.
				if (intent == null || !new ComponentName(app, cls).equals(intent.getComponent())) {
					return false;
				}
				// startCommand with flags 0 and start id 1 runs onStartCommand, as the device
				// would after the start; returning true ends the wait.
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
				return true;
			}
		});
	}

	/** The server holds the key once the app sent it. */
	public static void untilServerHasKey(final StandInServer server, final SharedPreferences prefs) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				for (Map<String, Object> key : server.notificationKeys()) {
					// True once any key the server received equals the token the app stored; while
					// none is stored, getString gives null and equals on a key never matches it.
					if (key.get("key").equals(prefs.getString("device_token", null))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * The start registers and the server gets the token; without automatic login the start opens the login screen, so
	 * only the registration sends it.
	 */
	public static void startRegisters(Application app, StandInServer server, Class<? extends Service> cls) throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("preferences", 0);
		prefs.edit().putBoolean("paramLoginAutomatically", false).commit();
		// Setting up SetupActivity is the app start that registers; the stub GCMRegistrar then
		// broadcasts the registration id, whose service start runStartedService waits for and
		// runs.
		Robolectric.setupActivity(SetupActivity.class);
		runStartedService(app, cls);
		untilServerHasKey(server, prefs);
	}

	public static Intent push(Context app, String message) {
		// setPackage keeps the broadcast within the app's own receivers; a null message puts a
		// null extra, which is how a push without text is made.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", message);
	}

	public static Notification notification(Context app) throws Exception {
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for a notification under id 1, the id these tests expect the service to
				// post with.
				return shadowOf(manager).getNotification(1) != null;
			}
		});
		return shadowOf(manager).getNotification(1);
	}

	public static Intent opened(Notification notification) {
		// A content intent made from several intents opens them as a stack with the last on top,
		// so the last saved intent is the screen the user sees.
		Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
		return intents[intents.length - 1];
	}

	@Test
	public void theStartRegistersAndSendsTheTokenToTheServer() throws Exception {
		login("jan@example.com");
		startRegisters(app, server, GCMIntentService.class);
		// The token the app stored equals the id the stub GCMRegistrar saved when registering.
		assertEquals(GCMRegistrar.getRegistrationId(app), prefs().getString("device_token", null));
	}

	@Test
	public void switchingPushOffUnregistersAndOnRegistersForTheNextLogin() throws Exception {
		login("jan@example.com");
		SharedPreferences prefs = prefs();
		PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
		CheckBox push = (CheckBox) activity.findViewById(R.id.checkEnablePushNotifications);
		push.performClick();
		// Running the main looper delivers the unregister answer, which the app turns into a
		// started service carrying the stub's unregistered extra.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(app).getNextStartedService().getStringExtra("unregistered"));

		push.performClick();
		// Switching push on again registers; running the service with that answer opens the login
		// screen, and the key reaches the server after the next login.
		runStartedService(app, GCMIntentService.class);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent()
				.getClassName());
		login("jan@example.com");
		untilServerHasKey(server, prefs);
		assertEquals(GCMRegistrar.getRegistrationId(app), prefs.getString("device_token", null));
	}

	@Test
	public void aMessageIsNotifiedShownAndShownOnceOnTheNextScreen() throws Exception {
		String message = "Je reservering is bevestigd";
		app.sendBroadcast(push(app, message));
		runStartedService(app, GCMIntentService.class);
		Notification notification = notification(app);
		// The notification shows the pushed text, and its content opens SuzukiMainTabActivity with
		// the text in the message extra.
		assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SuzukiMainTabActivity.class.getName(), opened(notification).getComponent().getClassName());
		assertEquals(message, opened(notification).getStringExtra("message"));

		// DISPLAY_MESSAGE reaches NotificationReceiver, which shows the message.
		shadowOf(Looper.getMainLooper()).idle();
		Intent show = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowNotificationActivity.class.getName(), show.getComponent().getClassName());
		ShowNotificationActivity shown = Robolectric.buildActivity(ShowNotificationActivity.class, show).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		// Pressing the positive button finishes the activity that showed the message.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(shown.isFinishing());

		// The kept message is shown by the next screen, and only once.
		Robolectric.buildActivity(PreferencesActivity.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(message, shadowOf(app).getNextStartedActivity().getStringExtra("message"));
		// A second screen creation shows nothing, so the kept message was dropped when first
		// shown.
		Robolectric.buildActivity(PreferencesActivity.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aPushWithoutTextIsNotifiedToo() throws Exception {
		// A null text still posts a notification, which opens the main tab.
		app.sendBroadcast(push(app, null));
		runStartedService(app, GCMIntentService.class);
		assertEquals(SuzukiMainTabActivity.class.getName(), opened(notification(app)).getComponent().getClassName());
	}

	@Test
	public void aRatingRequestOpensTheRatingScreen() throws Exception {
		app.sendBroadcast(push(app, "Beoordeel je laatste rit"));
		runStartedService(app, GCMIntentService.class);
		assertEquals(RatingAndReviewActivity.class.getName(), opened(notification(app)).getComponent().getClassName());
		// Running the main looper opens the rating screen at once too, not only from the
		// notification.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RatingAndReviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent()
				.getClassName());
	}
}
