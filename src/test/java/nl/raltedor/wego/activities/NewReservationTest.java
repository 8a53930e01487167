/*
 * Drives the new-reservation screen under Robolectric and checks how picking dates and times
 * changes the booking request's time frame. The screen and the test share that frame through the
 * BookingRequestBuilder singleton. The first test uses a tab of the main screen, whose frame has a
 * fixed length. The others run in the generic application, set the frame straight after setup, and
 * then check the frame, the toasts and the picker labels after each pick.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.BookingRequestBuilder;

public class NewReservationTest extends HostTest {

	/**
	 * Looks the frame up again on every call, so assertions see whatever frame the builder holds
	 * at that moment rather than one fetched earlier.
	 */
	private static TimeFrame timeFrame() {
		return BookingRequestBuilder.getInstance().getBookingRequest().getTimeFrame();
	}

	/**
	 * Compares the instants as Dates, so only the milliseconds count and not the other Calendar
	 * fields that Calendar.equals also compares.
	 */
	private static void assertFrame(Calendar start, Calendar end) {
		assertEquals(start.getTime(), timeFrame().getStartDate().getTime());
		assertEquals(end.getTime(), timeFrame().getEndDate().getTime());
	}

	/** The generic app's screen (no fixed length) with the given frame. */
	private static ActivityController<NewReservation> screen(Calendar start, Calendar end) {
		// The activity is set up first and the frame written afterwards, so any frame the activity
		// put in place while starting is overwritten by the test's values.
		ActivityController<NewReservation> controller = Robolectric.buildActivity(NewReservation.class).setup();
		timeFrame().setStartDate(start);
		timeFrame().setEndDate(end);
		return controller;
	}

	@Test
	public void theSuzukiTabPicksDateAndQuarterAndKeepsTheHour() throws Exception {
		NewReservation tab = newReservationTab(2);
		assertFalse(tab.findViewById(R.id.endDateDatepicker).isEnabled());
		assertFalse(tab.findViewById(R.id.endDateTimepicker).isEnabled());

		// 10:20 is expected to fall back to the quarter 10:15, with the end one hour later at
		// 11:15, both in the frame and on the time pickers.
		pickTime(tab, R.id.startDateTimepicker, 10, 20);
		assertFrame(day(2, 10, 15), day(2, 11, 15));
		assertEquals("10:15", text(tab, R.id.startDateTimepicker));
		assertEquals("11:15", text(tab, R.id.endDateTimepicker));

		click(tab, R.id.buttonCurrentLocation);
		assertStarted(CurrentLocation.class, tab);
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void theStartStaysAheadAndTheEndAfterTheStart() {
		ActivityController<NewReservation> controller = screen(day(3, 10, 0), day(3, 12, 0));
		NewReservation activity = controller.get();

		pickDate(activity, R.id.startDateDatepicker, day(-1, 0, 0));
		assertEquals("Kies een tijdstip in de toekomst.", ShadowToast.getTextOfLatestToast());
		pickDate(activity, R.id.endDateDatepicker, day(2, 0, 0));
		assertEquals("Het einde mag niet voor het begin liggen.", ShadowToast.getTextOfLatestToast());
		// Clearing the toasts lets the next assertion prove that the end-time pick raised its own
		// toast, since the end-date pick left the same text behind.
		ShadowToast.reset();
		pickTime(activity, R.id.endDateTimepicker, 9, 45);
		assertEquals("Het einde mag niet voor het begin liggen.", ShadowToast.getTextOfLatestToast());
		// Neither rejected pick may change the frame.
		assertFrame(day(3, 10, 0), day(3, 12, 0));
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void movingTheStartKeepsTheLengthAndPickingTheEndLeavesTheStart() {
		NewReservation activity = screen(day(3, 10, 0), day(3, 12, 0)).get();

		// A new start date keeps both times and the two-hour length: 10:00 to 12:00 moves to day 5
		// unchanged.
		pickDate(activity, R.id.startDateDatepicker, day(5, 0, 0));
		assertFrame(day(5, 10, 0), day(5, 12, 0));
		// 11:00 is still before the end, so the end stays at 12:00; 13:00 passes it, and the end
		// is then expected at 14:00, one hour after the new start.
		pickTime(activity, R.id.startDateTimepicker, 11, 0);
		assertFrame(day(5, 11, 0), day(5, 12, 0));
		pickTime(activity, R.id.startDateTimepicker, 13, 0);
		assertFrame(day(5, 13, 0), day(5, 14, 0));

		pickDate(activity, R.id.endDateDatepicker, day(6, 0, 0));
		pickTime(activity, R.id.endDateTimepicker, 9, 0);
		assertFrame(day(5, 13, 0), day(6, 9, 0));
		// Unlike the fixed-length tab, here the end date stays editable.
		assertTrue(activity.findViewById(R.id.endDateDatepicker).isEnabled());
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void aPassedStartMovesOnWithTheToast() {
		ActivityController<NewReservation> controller = Robolectric.buildActivity(NewReservation.class).setup();
		timeFrame().setStartDate(day(-1, 10, 0));
		// Pausing and resuming makes the screen take up the frame again, which now starts
		// yesterday.
		controller.pause().resume();

		Calendar start = timeFrame().getStartDate();
		assertFalse(start.before(new GregorianCalendar()));
		// %tR formats as HH:mm, so in a string such as "14:30 - 15:30" index 8 starts the end time
		// and the first five characters are the start time.
		String hours = String.format("%tR - %tR", start, timeFrame().getEndDate());
		// 3600000 ms is one hour: the moved frame must end exactly an hour after its new start.
		assertEquals(hours.substring(8), String.format("%tR", start.getTimeInMillis() + 3600000));
		assertEquals("Tijdvak aangepast naar " + hours, ShadowToast.getTextOfLatestToast());
		assertEquals(hours.substring(0, 5), text(controller.get(), R.id.startDateTimepicker));
	}
}
