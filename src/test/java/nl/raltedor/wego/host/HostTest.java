package nl.raltedor.wego.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;

import nl.raltedor.wego.WeGoApplication;
import standin.device.CalendarProvider;
import standin.device.MediaImagesProvider;
import standin.server.StandInServer;

/**
 * The host setup that tests and the start share: the stand-in server, the calendar and media store stand-ins, the
 * location providers near the seed cars, and the telephony and location features.
 */
@RunWith(HostRunner.class)
public abstract class HostTest {

	public static final String PASSWORD = "geheim";

	protected final StandInServer server = HostRunner.SERVER;
	protected Application app;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
		Robolectric.buildContentProvider(MediaImagesProvider.class).create("media");
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location here = new Location(provider);
			here.setLatitude(52.3702);
			here.setLongitude(4.8952);
			here.setTime(System.currentTimeMillis());
			locations.setProviderEnabled(provider, true);
			locations.setLastKnownLocation(provider, here);
		}
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		packages.setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		packages.setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
	}

	/** Logs a seed user in through the application's own BMUService, as LoginTask does. */
	protected void login(String email) throws Exception {
		((WeGoApplication) app).getBmuService().login(email, PASSWORD);
	}

	/** Runs the main looper until the condition holds (background tasks post back to it), for at most 10 s. */
	protected static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The activity the given one started last, built and resumed. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
	}
}
