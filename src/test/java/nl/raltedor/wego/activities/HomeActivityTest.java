/*
 * Drives the home screen for a driver and an owner against the test server. A driver's ride shows
 * the car, its times and a time bar. Opening the ride asks the type of use, runs the damage check
 * as a separate activity whose result is handed back, and then reports the start, location and
 * cleanliness; closing finishes the ride. Without a ride, the car buttons only show a toast. Other
 * cases cover a stopped screen's refresh, a service error that logs out, the owner's check-out and
 * own use, the way to the car, and the support call.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;
import nl.raltedor.wego.util.date.DateFormatter;

public class HomeActivityTest extends HostTest {

	/**
	 * Formats in the default time zone with the same pattern used for the screen's time fields.
	 */
	private static String time(Object millis) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis((Long) millis);
		return DateFormatter.convertToString(calendar, "dd MMM HH:mm");
	}

	/** Waits until the stand-in's record holds the value. */
	private void untilHeld(final Map<String, Object> record, final String key, final Object value) throws Exception {
		// The server's records are changed from another thread, so each read locks on the server
		// object, as swap does.
		until(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (server) {
					return value.equals(record.get(key));
				}
			}
		});
	}

	@Test
	public void aDriverOpensHisAcceptedRideAfterTheDamageCheckAndClosesIt() throws Exception {
		// With this preference, the open button first asks the type of use.
		prefs().edit().putBoolean("PARAM_IS_TYPE_OF_USE_RELEVANT", true).commit();
		HomeActivity home = ride(101);
		// The ride just created is the newest booking.
		Map<String, Object> booking = server.bookings().get(server.bookings().size() - 1);
		assertEquals("Blauwe Swift", text(home, R.id.textViewCurrentCar));
		assertEquals(time(booking.get("start")), text(home, R.id.textViewRitBeginTijd));
		assertEquals(time(booking.get("end")), text(home, R.id.textViewRitEindTijd));
		// The bar counts minutes: a booking from 12:00 to 13:00 gives 3600000 / 60000 = 60.
		assertEquals(((Long) booking.get("end") - (Long) booking.get("start")) / 60000, ((ProgressBar) home.findViewById(R.id.progressBarTimeLeft)).getMax());
		until(hasPicture((ImageView) home.findViewById(R.id.imageViewCurrentCar)));

		click(home, R.id.buttonOpen);
		press(dialog(home.getString(R.string.dialog_title_type_of_use)), AlertDialog.BUTTON_POSITIVE);
		Intent check = shadowOf(home).getNextStartedActivity();
		assertEquals(101, check.getIntExtra("resourceId", 0));
		DamageActivity damage = Robolectric.buildActivity(DamageActivity.class, check).setup().get();
		// Taken before the first report, so report(reports, 101) reads the damage report and
		// reports + 1 the clean one.
		int reports = server.reports().size();
		press(dialog(home.getString(R.string.dialog_damage_title)), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Damage=false", report(reports, 101));
		assertEquals(Activity.RESULT_OK, shadowOf(damage).getResultCode());
		assertFalse(shadowOf(damage).getResultIntent().getBooleanExtra("Damage", true));

		// The damage screen's result is delivered by hand to the home screen, which then starts
		// the ride.
		shadowOf(home).receiveResult(check, Activity.RESULT_OK, shadowOf(damage).getResultIntent());
		untilHeld(booking, "Status", "started");
		// The positive button of the type-of-use dialog is stored as Private use.
		assertEquals("Private", booking.get("use"));
		assertEquals("((52.3702,4.8952))", server.cars().get(0).get("CurrentGeoLocation"));
		// Item 2 of the clean dialog is reported as OutsideAndInside.
		shadowOf(dialog(home.getString(R.string.dialog_car_clean))).clickOnItem(2);
		assertEquals("Clean=OutsideAndInside", report(reports + 1, 101));

		click(home, R.id.buttonSluiten);
		untilHeld(booking, "Status", "finished");

		// a second ride: its own car is checked
		book(104, at(-5), at(60));
		click(home, R.id.buttonRefresh);
		until(shows(home, R.id.textViewCurrentCar, "Witte Zoe"));
		click(home, R.id.buttonOpen);
		press(dialog(home.getString(R.string.dialog_title_type_of_use)), AlertDialog.BUTTON_POSITIVE);
		assertEquals(104, shadowOf(home).getNextStartedActivity().getIntExtra("resourceId", 0));
	}

	@Test
	public void withoutARideTheCarButtonsSaySoUntilRefreshFindsOne() throws Exception {
		login("jan@example.com");
		HomeActivity home = tab(SuzukiMainTabActivity.class, 1);
		// A gone compass button marks that the search for a ride has ended.
		until(shows(home, R.id.buttonCompass, View.GONE));
		assertEquals(View.GONE, home.findViewById(R.id.viewCurrentRideDriver).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.relativeLayoutNoActualRide).getVisibility());
		for (int id : new int[] { R.id.buttonOpen, R.id.buttonSluiten, R.id.buttonAutoinfo, R.id.buttonPechofSchade }) {
			// Cleared so each button's own toast is read, not one left over from the button
			// before.
			ShadowToast.reset();
			click(home, id);
			assertEquals(home.getString(R.string.message_no_actual_ride_found), ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(home).getNextStartedActivity());

		book(102, at(-10), at(120));
		click(home, R.id.buttonRefresh);
		until(shows(home, R.id.viewCurrentRideDriver, View.VISIBLE));
		assertEquals("Rode Alto", text(home, R.id.textViewCurrentCar));
		assertEquals(View.GONE, home.findViewById(R.id.relativeLayoutNoActualRide).getVisibility());
	}

	@Test
	public void aStoppedHomeRefreshesNoMoreAfterARestart() throws Exception {
		login("jan@example.com");
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		until(shows(home, R.id.buttonCompass, View.GONE));
		// The screen goes through a full restart and ends stopped.
		controller.pause().stop().restart().start().resume().pause().stop();
		book(102, at(-10), at(120));
		// a refresh would come a second after the resume
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(View.GONE, home.findViewById(R.id.viewCurrentRideDriver).getVisibility());
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void aServiceErrorShowsItsMessageAndLogsOut() throws Exception {
		login("jan@example.com");
		// Without his driver role jan is neither driver nor owner.
		service().getUser().setDriverRole(null);
		String message = app.getString(R.string.message_no_driver_role, "jan@example.com");
		HomeActivity home = tab(MainTabActivity.class, 0);
		toast(message);
		Intent login = assertStarted(LoginActivity.class, home);
		// The flags must be exactly CLEAR_TOP, not merely include it.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags());
		// Logging out turns automatic login off.
		assertFalse(prefs().getBoolean("paramLoginAutomatically", true));
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void anOwnerSeesHisCarForRentFromItsFirstAvailabilityAndChecksItOutAndIn() throws Exception {
		login("els@example.com");
		final HomeActivity home = tab(MainTabActivity.class, 0);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return text(home, R.id.textViewTijdBeschikbaarheid).length() > 0 && text(home, R.id.textViewCurrentcarverhuur).length() > 0;
			}
		});
		assertEquals("Blauwe Swift", text(home, R.id.textViewCurrentcarverhuur));
		assertEquals(home.getString(R.string.message_owner_car_available_rent), text(home, R.id.textViewAutoBeschikbaarheid));
		// The first is the seed's booking of two days ago.
		assertEquals(time(server.bookings().get(0).get("start")), text(home, R.id.textViewTijdBeschikbaarheid));

		Map<String, Object> car = server.cars().get(0);
		click(home, R.id.buttonOpen);
		// Opening checks the car out at the server and reports its place.
		untilHeld(car, "CheckedOut", true);
		assertEquals("((52.3702,4.8952))", car.get("CurrentGeoLocation"));
		click(home, R.id.buttonSluiten);
		untilHeld(car, "CheckedOut", false);
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void anOwnersOwnUseShowsItsEndAndTheWayToTheCarsLastKnownPlace() throws Exception {
		login("els@example.com");
		Map<String, Object> item = book(101, at(-10), at(120));
		HomeActivity home = tab(MainTabActivity.class, 0);
		// The running own-use item makes the screen show the self-use text and the item's end
		// time.
		until(shows(home, R.id.textViewAutoBeschikbaarheid, home.getString(R.string.message_owner_car_available_self)));
		assertEquals(time(item.get("end")), text(home, R.id.textViewTijdBeschikbaarheid));

		click(home, R.id.buttonCompass);
		Intent map = started(home);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The query part is the car's stored place from place(), followed by its name in brackets.
		assertEquals("geo:52.3702,4.8952?q=" + place(101) + "(Blauwe Swift)", map.getDataString());
	}

	/** The car's current location on the stand-in as the app puts it in a geo: uri. */
	private String place(int car) {
		// Cars are numbered from 101, so car 101 is at index 0; dropping the brackets turns
		// "((52.3702,4.8952))" into "52.3702,4.8952".
		return ((String) server.cars().get(car - 101).get("CurrentGeoLocation")).replaceAll("[()]", "");
	}

	/**
	 * Returns the old place so it can be put back, and locks on the server like the reads do.
	 */
	private Object swap(Map<String, Object> car, Object place) {
		synchronized (server) {
			return car.put("CurrentGeoLocation", place);
		}
	}

	@Test
	public void aDriverIsShownTheWayToTheCarOrToldItsPlaceIsUnknown() throws Exception {
		// A car whose current location the server does not know.
		Map<String, Object> car = server.cars().get(1);
		// Only the ride's loading sees the empty place; the finally block puts the place back even
		// if the ride fails.
		Object place = swap(car, "");
		HomeActivity home;
		try {
			home = ride(102);
		} finally {
			swap(car, place);
		}
		click(home, R.id.buttonCompass);
		toast(home.getString(R.string.message_no_last_known_location));

		// A new home screen loads the car again with its place restored, so the compass now starts
		// the map.
		home = tab(SuzukiMainTabActivity.class, 1);
		until(shows(home, R.id.viewCurrentRideDriver, View.VISIBLE));
		click(home, R.id.buttonCompass);
		assertEquals("geo:52.3702,4.8952?q=" + place(102) + "(Rode Alto)", started(home).getDataString());
	}

	@Test
	public void callingSupportDialsItsNumberOnlyWithTelephony() throws Exception {
		login("jan@example.com");
		HomeActivity home = tab(SuzukiMainTabActivity.class, 1);
		click(home, R.id.buttonCallWego);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + home.getString(R.string.wego_phonenumber_support), call.getDataString());

		// Without telephony, a newly built home screen hides the support button.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(View.INVISIBLE, home.findViewById(R.id.buttonCallWego).getVisibility());
	}
}
