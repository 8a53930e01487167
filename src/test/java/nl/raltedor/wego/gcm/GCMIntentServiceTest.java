/*
 * Robolectric tests of the GCM receiver and intent service in the generic application, built from
 * the static helpers of the other GCMIntentServiceTest. Before each test, a GCMReceiver is
 * registered for the RECEIVE and REGISTRATION actions, so broadcasts sent through app reach it.
 * One test runs the start and checks that the token reaches the server. The others broadcast a
 * push, with text or without, run the service the receiver started, and check that the
 * notification opens MainTabActivity.
 */
package nl.raltedor.wego.gcm;

import static nl.raltedor.wego.suzuki.gcm.GCMIntentServiceTest.notification;
import static nl.raltedor.wego.suzuki.gcm.GCMIntentServiceTest.opened;
import static nl.raltedor.wego.suzuki.gcm.GCMIntentServiceTest.push;
import static nl.raltedor.wego.suzuki.gcm.GCMIntentServiceTest.runStartedService;
import static nl.raltedor.wego.suzuki.gcm.GCMIntentServiceTest.startRegisters;
import static org.junit.Assert.assertEquals;

import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.MainTabActivity;
import nl.raltedor.wego.host.HostTest;

/** The generic application with the generic pair, declared as its own manifest would. */
@Config(application = WeGoApplication.class)
public class GCMIntentServiceTest extends HostTest {

	@Before
	public void declareReceiver() {
		IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
		filter.addAction("com.google.android.c2dm.intent.REGISTRATION");
		// The receiver is registered at runtime on the application context, so a sendBroadcast
		// from the tests reaches it.
		app.registerReceiver(new GCMReceiver(), filter);
	}

	@Test
	public void theStartRegistersAndSendsTheTokenToTheServer() throws Exception {
		// The seed user logs in first; startRegisters then runs the start and checks the
		// registration against server.
		login("jan@example.com");
		startRegisters(app, server, GCMIntentService.class);
	}

	@Test
	public void aMessageIsNotifiedAndOpensTheMainActivity() throws Exception {
		app.sendBroadcast(push(app, "Je reservering is bevestigd"));
		// The broadcast only queues the service start; runStartedService runs GCMIntentService on
		// that intent, which posts the notification.
		runStartedService(app, GCMIntentService.class);
		assertEquals(MainTabActivity.class.getName(), opened(notification(app)).getComponent().getClassName());
	}

	@Test
	public void aPushWithoutTextIsNotifiedToo() throws Exception {
		// A null message text must still produce a notification that opens the main activity.
		app.sendBroadcast(push(app, null));
		runStartedService(app, GCMIntentService.class);
		assertEquals(MainTabActivity.class.getName(), opened(notification(app)).getComponent().getClassName());
	}
}
