/*
 * Runs PublishLocationService in Robolectric against the test server. With publishing switched on
 * in the preferences, the application start starts the service, whose runs send a location or,
 * when sending fails, keep it in DeelautoPersistencyManager for a later run. The tests change
 * preferences, call onCreate on the application again so it reads them, and wait with until for
 * the result. They compare counts with values read before the action.
 */
package nl.raltedor.wego.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.LoginActivity;
import nl.raltedor.wego.activities.ProviderSelectActivity;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.UserLocation;
import nl.raltedor.wego.persistency.DeelautoPersistencyManager;

public class PublishLocationServiceTest extends HostTest {

	/**
	 * Read after the service has run, so its list shows the locations the service kept as unsent.
	 */
	private DeelautoPersistencyManager kept;

	@Before
	public void setUp() {
		kept = DeelautoPersistencyManager.getInstance(app);
	}

	/** The next start of the application, with the settings and kept locations of this one. */
	private void restart() {
		((WeGoApplication) app).onCreate();
	}

	/** Starts publishing and runs the service the application started. */
	private void startPublishing() {
		// commit writes at once, so the setting is in place when restart runs the application
		// start that reads it.
		prefs().edit().putBoolean("PARAM_PUBLISH_MY_LOCATION", true).commit();
		restart();
		// Robolectric records a started service but does not run it; taking the recorded intent
		// and calling create then startCommand delivers it as the device would.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PublishLocationService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void whenPublishingTheLastKnownLocationIsSent() throws Exception {
		login("jan@example.com");
		// Counted first because earlier sends, such as those after login, may already be on the
		// server; the new location is then the one at index before.
		final int before = server.locations().size();
		startPublishing();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return server.locations().size() > before;
			}
		});
		Map<String, Object> sent = server.locations().get(before);
		assertEquals(1L, sent.get("user"));
		assertEquals("((52.3702,4.8952))", sent.get("Geo"));
	}

	@Test
	public void aFailedSendIsKeptAndSentOnTheNextRun() throws Exception {
		// Not logged in, so the first run cannot send and its location is kept; the wait ends when
		// exactly one is kept.
		startPublishing();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return kept.getUserLocations().size() == 1;
			}
		});
		int before = server.locations().size();
		// Logging in changes the settings, which restarts the runs.
		login("jan@example.com");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return kept.getUserLocations().isEmpty();
			}
		});
		// The kept list was emptied by a send, so the server now holds more than before.
		assertTrue(server.locations().size() > before);
	}

	@Test
	public void aSendTheServerRefusesIsKept() throws Exception {
		login("jan@example.com");
		int before = server.locations().size();
		// A token the server refuses, so the send fails although the user is logged in.
		prefs().edit().putString("access_token", "verlopen").commit();
		// create alone, without startCommand, is enough for the service to start a run.
		Robolectric.buildService(PublishLocationService.class).create();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return kept.getUserLocations().size() == 1;
			}
		});
		assertEquals(before, server.locations().size());
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void theSrailProviderChosenPublishesAndWithoutPublishingTheStartRemovesTheKeptOnes() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// One kept location beforehand shows whether the next start keeps or removes what is kept.
		kept.addUserLocation(new UserLocation(new GregorianCalendar(), here));
		ProviderSelectActivity select = Robolectric.setupActivity(ProviderSelectActivity.class);
		((EditText) select.findViewById(R.id.text_edit_provider_id)).setText("6469");
		click(select, R.id.button_select_provider);
		assertStarted(LoginActivity.class, select);
		// Choosing provider 6469 stores Srail-App as the application code, and with it the start
		// publishes.
		assertEquals("Srail-App", prefs().getString("PARAM_APPLICATION_CODE_BMU", null));
		restart();
		assertEquals(PublishLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent()
				.getClassName());
		assertEquals(1, kept.getUserLocations().size());

		// Provider 1 does not publish, so the start starts no service and removes the kept
		// location.
		prefs().edit().putString("paramProviderId", "1").commit();
		restart();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(kept.getUserLocations().isEmpty());
	}

	@Test
	public void aStoppedServiceNeitherSendsNorListensAnyMore() throws Exception {
		login("jan@example.com");
		final int before = server.locations().size();
		ServiceController<PublishLocationService> service = Robolectric.buildService(PublishLocationService.class).create();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return server.locations().size() > before;
			}
		});
		// the run asked for location updates on the main looper
		shadowOf(Looper.getMainLooper()).idle();
		// After destroy no more sends may reach the server and no location listener may stay
		// registered.
		service.destroy();
		int sent = server.locations().size();
		// a new interval would start a run at once
		prefs().edit().putInt("PARAM_PUBLISH_MY_LOCATION_INTERVAL", 30).commit();
		// Half a second gives a run started by the new interval time to send, had the destroyed
		// service still reacted to it.
		Thread.sleep(500);
		assertEquals(sent, server.locations().size());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withGpsOffTheLocationSettingsOpen() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, creating the service shows the toast and opens the location source
		// settings.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Robolectric.buildService(PublishLocationService.class).create();
		assertEquals("Activeer je GPS", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
