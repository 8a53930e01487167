/*
 * The base class of every host test, run by HostRunner, with the server shared for the whole run.
 * Before each test, setUpHost installs the calendar and media content providers, sets GPS and
 * network locations, turns on device features and clears the app's booking singletons. It also
 * cancels or empties what earlier tests left on the server. The helpers then drive the UI: until
 * keeps running the main looper until a condition holds, and the Callable factories supply those
 * conditions. Other helpers follow started intents, read views, maps and pins, pick dates and
 * times, and create bookings through the app's own service.
 */
package nl.raltedor.wego.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.HomeActivity;
import nl.raltedor.wego.activities.MainTabActivity;
import nl.raltedor.wego.activities.NewReservation;
import nl.raltedor.wego.model.BookingRequest;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.service.BMUService;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.BookingSelector;
import standin.device.CalendarProvider;
import standin.device.MediaImagesProvider;
import standin.server.StandInServer;

/**
 * The host setup that tests and the start share: the stand-in server, the calendar and media store stand-ins, the
 * location providers near the seed cars, and the telephony and location features; and the tests' helpers.
 */
@RunWith(HostRunner.class)
public abstract class HostTest {

	/**
	 * The server accepts this password for the seed users; login and the setup tests use it, and
	 * any other password fails to log in.
	 */
	public static final String PASSWORD = "geheim";

	/**
	 * This field points to the same server object in every test, so its lists carry over from one
	 * test to the next.
	 */
	protected final StandInServer server = HostRunner.SERVER;
	protected Application app;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		// The providers are registered under the authorities the app queries for calendar and
		// media data.
		Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
		Robolectric.buildContentProvider(MediaImagesProvider.class).create("media");
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location here = new Location(provider);
			here.setLatitude(52.3702);
			here.setLongitude(4.8952);
			// The fix is timestamped now, so it does not look stale.
			here.setTime(System.currentTimeMillis());
			locations.setProviderEnabled(provider, true);
			locations.setLastKnownLocation(provider, here);
		}
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		packages.setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		packages.setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		// Both singletons outlive a test, so a booking chosen or a request built earlier would
		// leak into the next test.
		BookingSelector.getInstance().setSelectedBooking(null);
		BookingRequestBuilder.getInstance().clear();
		// The stand-in server lives as long as the run: what earlier tests made could be a ride or block the cars.
		synchronized (server) {
			for (Map<String, Object> booking : server.bookings()) {
				// Ids are stored as Long, so the comparison must use 501L; an Integer would never
				// be equal. Every booking except 501 is marked canceled.
				if (!booking.get("Id").equals(501L)) {
					booking.put("Status", "canceled");
				}
			}
			for (Map<String, Object> item : server.calendarItems()) {
				if (!item.get("Id").equals(601L)) {
					// Every calendar item except 601 gets zero start and end times.
					item.put("start", 0L);
					item.put("end", 0L);
				}
			}
		}
	}

	protected BMUService service() {
		return ((WeGoApplication) app).getBmuService();
	}

	protected SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE, and "preferences" is the file that the app and the tests
		// read and write.
		return app.getSharedPreferences("preferences", 0);
	}

	/** Logs a seed user in through the application's own BMUService, as LoginTask does. */
	protected void login(String email) throws Exception {
		service().login(email, PASSWORD);
	}

	/** Runs the main looper until the condition holds (background tasks post back to it), for at most 10 s. */
	protected static void until(Callable<Boolean> condition) throws Exception {
		// The deadline is 10,000 ms from the call; the condition is always checked at least once.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs whatever background work has posted to the main looper since the last
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked only after the condition, so a condition that becomes true
			// on the last pass still succeeds.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The 20 ms pause gives background threads time between checks.
			Thread.sleep(20);
		}
	}

	/** The activity the given one started last, built and resumed. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity uses up the intent, so a second call returns the activity started
		// after it; setup takes the new activity through to resumed and visible.
		return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** The intent the activity started, once it did. */
	protected static Intent started(final Activity activity) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent in place, so the line after this loop can still take it.
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static Intent assertStarted(Class<?> cls, Activity activity) throws Exception {
		Intent intent = started(activity);
		// Only the component class name is compared, not the extras.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected static void toast(final String text) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** The dialog with the title, once it shows. */
	protected static AlertDialog dialog(final String title) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// Adding the title to "" turns a CharSequence title into a String, and a null
				// title into "null", which matches no real title.
				return dialog != null && dialog.isShowing() && title.equals("" + shadowOf(dialog).getTitle());
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog's button; its listener runs on the main looper. */
	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the click listener's work that was posted to the main looper before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static String text(View parent, int id) {
		// The view with this id must be a TextView, or the cast throws.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static Callable<Boolean> shows(final Activity activity, final int id, final int visibility) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(id).getVisibility() == visibility;
			}
		};
	}

	protected static Callable<Boolean> shows(final Activity activity, final int id, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(activity, id));
			}
		};
	}

	protected static Callable<Boolean> hasPicture(final ImageView image) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return image.getDrawable() != null;
			}
		};
	}

	protected static Callable<Boolean> children(final ViewGroup group, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return group.getChildCount() == count;
			}
		};
	}

	protected static Callable<Boolean> filled(final ViewGroup group) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return group.getChildCount() > 0;
			}
		};
	}

	protected static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/** The list of cars of the activity, once it has its adapter. */
	protected static ListView rows(Activity activity) throws Exception {
		final ListView rows = (ListView) activity.findViewById(R.id.resources_home_location_table);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null;
			}
		});
		return rows;
	}

	/** The map of the activity once its two overlays hold that many pins. */
	protected static MapView map(Activity activity, final int pins) throws Exception {
		final MapView map = (MapView) activity.findViewById(R.id.mapCurrentLocation);
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Pins are counted over the first two overlays together, so the map must have at
				// least two overlays.
				return ((ItemizedOverlay<?>) map.getOverlays().get(0)).size() + ((ItemizedOverlay<?>) map.getOverlays().get(1)).size() == pins;
			}
		});
		return map;
	}

	/** Drags the map from touch down to touch up, so that its centre moves to the point (256 << zoom pixels span 360 degrees). */
	protected static void drag(MapView map, GeoPoint to) {
		GeoPoint from = map.getMapCenter();
		// lon is microdegrees of longitude per pixel; at zoom 15, 256 << 15 = 8388608 pixels, and
		// 360E6 / 8388608 gives about 42.9.
		double lon = 360E6 / (256L << map.getZoomLevel());
		// At latitude 52.37 degrees the cosine is about 0.61, so one pixel covers about 26.2
		// microdegrees of latitude at zoom 15.
		double lat = lon * Math.cos(Math.toRadians(from.getLatitudeE6() / 1E6));
		// Dragging the finger moves the map under it, so moving the centre east needs a negative
		// dx, a drag to the left.
		float dx = (float) ((from.getLongitudeE6() - to.getLongitudeE6()) / lon);
		float dy = (float) ((to.getLatitudeE6() - from.getLatitudeE6()) / lat);
		long t = SystemClock.uptimeMillis();
		// All three events share one timestamp, and the drag runs from the origin to (dx, dy).
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, dx, dy, 0));
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, dx, dy, 0));
	}

	/** The titles of the pins of the map's first (0) or second (1) overlay. */
	protected static String pins(MapView map, int overlay) {
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(overlay);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pins.size(); i++) {
			titles.add(pins.getItem(i).getTitle());
		}
		// Sorting makes the result independent of the order in which the overlay added its pins.
		Collections.sort(titles);
		return titles.toString();
	}

	/** Now plus the minutes. */
	protected static Calendar at(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	/** Today plus the days, at the time. */
	protected static Calendar day(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds are zeroed, so day(44, 3, 30) is exactly 03:30:00.000 on the
		// day 44 days from now.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	protected static void pickDate(Activity activity, int button, Calendar date) {
		click(activity, button);
		// The click must have opened a date picker as the latest dialog, or the cast throws.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	protected static void pickTime(Activity activity, int button, int hour, int minute) {
		click(activity, button);
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * A booking of the car by the logged-in driver, or a calendar item of the logged-in owner, through the app's
	 * service; a start in the past, which the protocol cannot book, is set on the server afterwards.
	 */
	protected Map<String, Object> book(int car, Calendar start, Calendar end) {
		BookingRequest request = new BookingRequest();
		request.setResource(service().getResource(car));
		request.setTimeFrame(new TimeFrame(start));
		request.getTimeFrame().setEndDate(end);
		assertTrue(service().createBooking(request));
		// For a driver the new entry is the last of the server's bookings; otherwise it is the
		// last calendar item.
		List<Map<String, Object>> all = service().getUser().isDriver() ? server.bookings() : server.calendarItems();
		Map<String, Object> booking = all.get(all.size() - 1);
		// The start is cut to whole minutes, so 12:34:56.789 becomes 12:34:00.000 before it
		// replaces the start on the server.
		booking.put("start", start.getTimeInMillis() / 60000 * 60000);
		return booking;
	}

	protected static int id(Map<String, Object> booking) {
		// The server keeps ids as Long, and this narrows them to int.
		return ((Long) booking.get("Id")).intValue();
	}

	/** Opens the main tabs on the tab of the given index and returns its activity. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T tab(Class<? extends MainTabActivity> main, int index) {
		MainTabActivity tabs = Robolectric.buildActivity(main).setup().get();
		tabs.switchTo(index);
		// getCurrentActivity goes through the TabActivityManager shadow; the unchecked cast fails
		// only where the caller uses the result as the wrong type.
		return (T) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** Jan's new-reservation tab, the start picked at 03:00 on today plus the days. */
	protected NewReservation newReservationTab(int days) throws Exception {
		login("jan@example.com");
		NewReservation tab = tab(SuzukiMainTabActivity.class, 0);
		// The date is picked at midnight, and the pickTime call then sets the time to 03:00.
		pickDate(tab, R.id.startDateDatepicker, day(days, 0, 0));
		pickTime(tab, R.id.startDateTimepicker, 3, 0);
		return tab;
	}

	/** Jan's home once it shows his ride on the car, from ten minutes ago until two hours from now. */
	protected HomeActivity ride(int car) throws Exception {
		login("jan@example.com");
		// The ride starts ten minutes ago, and book writes that past start on the server
		// afterwards.
		book(car, at(-10), at(120));
		HomeActivity home = tab(SuzukiMainTabActivity.class, 1);
		until(shows(home, R.id.viewCurrentRideDriver, View.VISIBLE));
		return home;
	}

	/** Key and value of the issue the stand-in got after the given number of reports, for the car. */
	protected String report(final int before, int car) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return server.reports().size() > before;
			}
		});
		// Index before is the first report after the ones counted so far: with before = 2, it is
		// the third report.
		Map<String, Object> report = server.reports().get(before);
		assertEquals((long) car, report.get("CarId"));
		// Only the report's first attribute is returned.
		Map<?, ?> attribute = (Map<?, ?>) ((List<?>) report.get("attributes")).get(0);
		return attribute.get("key") + "=" + attribute.get("value");
	}
}
