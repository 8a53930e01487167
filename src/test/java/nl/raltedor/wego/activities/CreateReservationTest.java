/*
 * Exercises the reservation screen for car 103, opened the way a list row or map balloon leaves
 * the request. It covers single bookings, weekly and daily repeats up to an end date, refusals
 * caused by a clashing booking, the favourite toggle and a missing car or time. Results are read
 * back from the server's booking maps and from the device calendar provider, where each placed
 * booking should add one event in the calendar picked on opening.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.persistency.DeelautoPersistencyManager;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.date.DateFormatter;

public class CreateReservationTest extends HostTest {

	/** The screen for car 103 at 03:00 on today plus the days, as a list row or balloon leaves the request; the calendar chosen. */
	private CreateReservation open(int days, int calendar) throws Exception {
		login("jan@example.com");
		// Clearing first keeps a car or time left by another test out of the request.
		BookingRequestBuilder.getInstance().clear();
		BookingRequestBuilder.getInstance().setTimeFrame(new TimeFrame(day(days, 3, 0)));
		BookingRequestBuilder.getInstance().setResource(service().getResource(103));
		CreateReservation activity = Robolectric.setupActivity(CreateReservation.class);
		// The screen opens by asking for a calendar; the item index picked becomes the event's
		// calendar id, 1 in the event checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(calendar);
		return activity;
	}

	private static void reserve(CreateReservation activity, final String toast) throws Exception {
		click(activity, R.id.buttonReserveNow);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		until(new Callable<Boolean>() {
			public Boolean call() {
				// String.valueOf turns a missing toast into the text null, so the wait keeps going
				// instead of failing.
				return String.valueOf(ShadowToast.getTextOfLatestToast()).contains(toast);
			}
		});
	}

	/** The days (from today) of car 103's live bookings at 03:00, with "set" for those of a booking set. */
	private List<String> bookings() {
		List<String> found = new ArrayList<String>();
		for (Map<String, Object> booking : server.bookings()) {
			for (int days = 0; days < 70; days++) {
				// Concatenating with an empty string matches the car whether it is stored as a
				// number or a string; the start must equal the Long millis of 03:00 on that day.
				if ("103".equals("" + booking.get("car")) && "accepted".equals(booking.get("Status"))
						&& booking.get("start").equals(day(days, 3, 0).getTimeInMillis())) {
					found.add(days + (booking.containsKey("set") ? " set" : ""));
				}
			}
		}
		return found;
	}

	/** The device calendar's events: title, calendar, time zone and day of the start. */
	private List<String> events() {
		Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[] { "title", "calendar_id", "eventTimezone", "dtstart" }, null, null, null);
		List<String> events = new ArrayList<String>();
		while (cursor.moveToNext()) {
			// %tF prints the start millis as a year-month-day date, so events are compared by day,
			// not by time.
			events.add(String.format("%s %s %s %tF", cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getLong(3)));
		}
		cursor.close();
		return events;
	}

	@Test
	public void confirmingBooksTheCarAndWritesTheEventInTheChosenCalendar() throws Exception {
		CreateReservation activity = open(47, 1);
		assertEquals("Piets Vitara", text(activity, R.id.labelCarAlias));

		reserve(activity, "De reservering is geplaatst.");
		assertEquals("[47]", bookings().toString());
		Object id = server.bookings().get(server.bookings().size() - 1).get("Id");
		// The event title carries the car's alias and the new booking's Id, and the event uses the
		// default time zone.
		assertEquals(String.format("[Reservering Piets Vitara (%s) 1 %s %tF]", id, TimeZone.getDefault().getID(), day(47, 3, 0)),
				events().toString());
		assertStarted(ReservationList.class, activity);
	}

	@Test
	public void aWeeklyRepeatUpToItsEndDateBooksTheSetWithAnEventEach() throws Exception {
		CreateReservation activity = open(49, 1);
		click(activity, R.id.buttonRepeatBooking);
		// Item 2 of the repeat choice gives the weekly repeat.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		// An end date before the first ride is refused with a message naming the date of the
		// booking's end.
		pickDate(activity, R.id.buttonRepeatEndDate, day(48, 0, 0));
		assertEquals("De einddatum van de herhaling moet na " + DateFormatter.convertToString(day(49, 4, 0), "dd MMM yyyy")
				+ " liggen.", ShadowToast.getTextOfLatestToast());
		pickDate(activity, R.id.buttonRepeatEndDate, day(63, 0, 0));
		assertEquals(DateFormatter.convertToString(day(63, 0, 0), "dd MMM yyyy"),
				text(activity, R.id.labelRepeatEndDate));

		reserve(activity, "De reservering is geplaatst.");
		// Weekly steps from day 49 include the end date itself: 49, 56 and 63.
		assertEquals("[49 set, 56 set, 63 set]", bookings().toString());
		assertEquals(3, events().size());
	}

	@Test
	public void aRefusedDailyRepeatConfirmedAgainBooksUpToTheSameEndDate() throws Exception {
		CreateReservation activity = open(64, 1);
		click(activity, R.id.buttonRepeatBooking);
		// Item 1 gives the daily repeat, here days 64 to 66.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pickDate(activity, R.id.buttonRepeatEndDate, day(66, 0, 0));
		// Booked after the choices are made, this clashes with day 65 at 03:30 and gets the whole
		// set refused.
		Map<String, Object> blocking = book(103, day(65, 3, 30), day(65, 4, 30));
		reserve(activity, "niet beschikbaar");
		blocking.put("Status", "canceled");
		// After the clash is cancelled, confirming again must book the full set with the same end
		// date.
		reserve(activity, "De reservering is geplaatst.");
		assertEquals("[64 set, 65 set, 66 set]", bookings().toString());
	}

	@Test
	public void aRefusedBookingShowsTheServersMessageAndWritesNoEvent() throws Exception {
		login("jan@example.com");
		book(103, day(50, 3, 30), day(50, 4, 30));
		CreateReservation activity = open(50, 1);

		reserve(activity, "niet beschikbaar");
		assertEquals("[]", events().toString());
		// No reservation list is started when the server refuses.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theFavouriteIsSwitchedOnAndOffAndKept() throws Exception {
		CreateReservation activity = open(51, 0);
		Button favourite = (Button) activity.findViewById(R.id.buttonFavorite);
		assertEquals("Toevoegen aan favorieten", favourite.getText());

		favourite.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageFavorite).getVisibility());
		// A fresh screen shows the favourite state kept from the first one.
		favourite = (Button) Robolectric.setupActivity(CreateReservation.class).findViewById(R.id.buttonFavorite);
		assertEquals("Verwijderen uit favorieten", favourite.getText());
		favourite.performClick();
		assertEquals("Toevoegen aan favorieten", favourite.getText());
		assertFalse(DeelautoPersistencyManager.getInstance(app).isFavoriteCar(103));
	}

	@Test
	public void aRequestWithoutCarOrTimeGivesItsMessage() throws Exception {
		// With no car in the request the screen closes at once with the car-not-found message.
		assertTrue(Robolectric.setupActivity(CreateReservation.class).isFinishing());
		assertEquals("De auto is niet gevonden.", ShadowToast.getTextOfLatestToast());

		CreateReservation activity = open(52, 0);
		AlertDialog calendarChoice = ShadowAlertDialog.getLatestAlertDialog();
		// Emptying the time after opening makes the reserve button stop at the start-time message
		// without opening a new dialog.
		BookingRequestBuilder.getInstance().setTimeFrame(new TimeFrame());
		click(activity, R.id.buttonReserveNow);
		assertEquals("Begintijd niet bekend", ShadowToast.getTextOfLatestToast());
		assertSame(calendarChoice, ShadowAlertDialog.getLatestAlertDialog());
	}
}
