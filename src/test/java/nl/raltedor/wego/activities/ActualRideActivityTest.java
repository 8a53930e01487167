/*
 * Checks the ride screen against bookings kept by the HostTest base. One test enters from the home
 * tab on a running ride that has a later booking on the same car, drags the end slider to its
 * limit and saves. The other opens a future booking by id and cancels it. Shown times are compared
 * by formatting the bookings' millisecond values with the screen's own patterns.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;
import nl.raltedor.wego.util.date.DateFormatter;

public class ActualRideActivityTest extends HostTest {

	/**
	 * Formats epoch milliseconds in the default time zone with the app's formatter, so
	 * expectations match the screen in any zone.
	 */
	private static String time(long millis, String format) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return DateFormatter.convertToString(c, format);
	}

	private static String opens(ActualRideActivity activity, int button) {
		activity.findViewById(button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Each side screen must get car 102, the ride's car, as resourceId.
		assertEquals(102, intent.getIntExtra("resourceId", 0));
		return intent.getComponent().getClassName();
	}

	@Test
	public void theRunningRideFromHomeIsExtendedUpToItsSuccessor() throws Exception {
		login("jan@example.com");
		Map<String, Object> ride = book(102, at(-30), at(60));
		// A later booking on the same car is what gives the running ride a successor.
		book(102, at(400), at(460));
		HomeActivity home = tab(SuzukiMainTabActivity.class, 1);
		until(shows(home, R.id.textViewCurrentCar, "Rode Alto"));
		click(home, R.id.textViewVerlengen);
		ActualRideActivity activity = next(home, ActualRideActivity.class);
		long end = (Long) ride.get("end");
		// The latest end the screen offers is four hours past the current end, 4 × 3,600,000 ms.
		long successor = end + 4 * 3600000;
		assertEquals(time(end, "dd MMM HH:mm"), text(activity, R.id.endDateTime));
		assertEquals(time(successor, "HH:mm"), text(activity, R.id.textViewStartTimeSuccessor));
		// A ride under way cannot be deleted, and update stays off until the end time changes.
		assertFalse(activity.findViewById(R.id.buttonDeleteReservation).isEnabled());
		assertFalse(activity.findViewById(R.id.buttonUpdateReservation).isEnabled());

		((SeekBar) activity.findViewById(R.id.seekBarEndTime)).setProgress(100);
		assertEquals(time(successor, "HH:mm"), text(activity, R.id.textViewActualEndTime));
		click(activity, R.id.buttonUpdateReservation);
		toast(activity.getString(R.string.message_booking_updated_succesfully));
		// The saved end lands in the same map that book returned, so the server's copy is checked
		// directly.
		assertEquals(successor, ride.get("end"));

		click(activity, R.id.buttonCallNextDriver);
		Intent call = started(activity);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0612345678", call.getDataString());
		assertEquals(DamageActivity.class.getName(), opens(activity, R.id.buttonDamage));
		assertEquals(FuelHelpActivity.class.getName(), opens(activity, R.id.buttonFuelHelp));
		assertEquals(CarResourceActivity.class.getName(), opens(activity, R.id.buttonCarDetails));
	}

	/**
	 * A booking starting at 12:00 tomorrow is opened by bookingId alone. Before it starts it can
	 * be deleted, and with no later booking the call button starts nothing.
	 */
	@Test
	public void aRideNotBegunIsCancelledAndWithoutANextDriverNothingIsDialled() throws Exception {
		login("jan@example.com");
		Map<String, Object> booking = book(101, day(1, 12, 0), day(1, 13, 0));
		Intent intent = new Intent(app, ActualRideActivity.class).putExtra("bookingId", id(booking));
		ActualRideActivity activity = Robolectric.buildActivity(ActualRideActivity.class, intent).setup().get();
		until(shows(activity, R.id.startDateTime, time((Long) booking.get("start"), "dd MMM HH:mm")));
		assertTrue(activity.findViewById(R.id.buttonDeleteReservation).isEnabled());
		// the tasks run one after the other: the call's answer is in when the removal ends
		click(activity, R.id.buttonCallNextDriver);
		click(activity, R.id.buttonDeleteReservation);
		until(finishing(activity));
		assertEquals("canceled", booking.get("Status"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
