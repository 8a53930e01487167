/*
 * Drives the booking edit screen against the test server. A logged-in user books a car, and the
 * helper walks from the tab-2 list through the read-only screen's edit menu item. The test then
 * picks new times, presses the ready item and checks the server record, the toast and the next
 * screen. The private field keeps the read-only screen from the last walk, so the own-use test can
 * use its remove item after the edit has returned. The refusal test sets the BookingSelector
 * itself and builds the edit screen directly, skipping the list.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.TableLayout;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.util.BookingSelector;

/** In the generic application: the Wego namespace, where a driver's booking may only grow; and the owner's. */
@Config(application = WeGoApplication.class)
public class EditReservationActivityTest extends HostTest {

	/**
	 * Set by edit() and read after it returns; it holds the read-only screen that led to the edit
	 * screen.
	 */
	private ReservationReadonlyActivity readonly;

	/** The booking screen the row opens, in the list (ReservationList or RentListActivity) of tab 2, for editing. */
	private EditReservationActivity edit(int row) throws Exception {
		DeelautoActivity list = tab(MainTabActivity.class, 2);
		TableLayout table = (TableLayout) list.findViewById(R.id.reservations_table);
		until(filled(table));
		// A negative row counts from the end: with five rows, -2 clicks index 3.
		table.getChildAt(row < 0 ? table.getChildCount() + row : row).performClick();
		readonly = next(list, ReservationReadonlyActivity.class);
		Menu menu = new RoboMenu(app);
		// The menu is created by hand on a RoboMenu, so the edit item can be asserted before it is
		// clicked.
		readonly.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menuItemEdit));
		shadowOf(readonly).clickMenuItem(R.id.menuItemEdit);
		return next(readonly, EditReservationActivity.class);
	}

	@Test
	public void aLongerBookingIsSavedAndTheDeviceEventFollows() throws Exception {
		// The calendar id is set before the save, because the end of this test expects an event
		// with the booking's title in the device calendar provider.
		prefs().edit().putInt("paramUserCalendarId", 1).commit();
		login("jan@example.com");
		Map<String, Object> booking = book(101, day(2, 12, 0), day(2, 13, 0));
		long start = (Long) booking.get("start");
		EditReservationActivity edit = edit(1);
		pickTime(edit, R.id.startDateTimepicker, 11, 0);
		pickTime(edit, R.id.endDateTimepicker, 14, 30);
		shadowOf(edit).clickMenuItem(R.id.menuItemReady);
		toast(edit.getString(R.string.message_booking_updated_succesfully));
		// The start moved from 12:00 to 11:00, one hour or 3600000 ms earlier; the end moved from
		// 13:00 to 14:30, which is the old start plus 2.5 hours, or 9000000 ms.
		assertEquals(start - 3600000, booking.get("start"));
		assertEquals(start + 9000000, booking.get("end"));
		Cursor event = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[] { "dtstart", "dtend" }, "(title = ?)", new String[] { "Reservering Blauwe Swift (" + id(booking) + ")" }, null);
		assertTrue(event.moveToNext());
		// Dividing by 60000 and multiplying back drops seconds and milliseconds, so an event
		// stored at 11:00:30 still matches 11:00.
		assertEquals(start - 3600000, event.getLong(0) / 60000 * 60000);
		assertEquals(start + 9000000, event.getLong(1) / 60000 * 60000);
		assertStarted(ReservationList.class, edit);
	}

	@Test
	public void aLaterStartIsRefusedAndTheTimesComeBack() throws Exception {
		login("jan@example.com");
		Map<String, Object> booking = book(101, day(2, 12, 0), day(2, 13, 0));
		Object start = booking.get("start");
		BookingSelector.getInstance().setSelectedBooking(service().getBooking(id(booking)));
		// Built directly, the edit screen takes its booking from the BookingSelector set above.
		EditReservationActivity edit = Robolectric.buildActivity(EditReservationActivity.class).setup().get();
		pickTime(edit, R.id.startDateTimepicker, 12, 30);
		assertEquals("12:30", text(edit, R.id.startDateTimepicker));
		shadowOf(edit).clickMenuItem(R.id.menuItemReady);
		assertEquals(edit.getString(R.string.message_booking_can_not_be_updated), ShadowToast.getTextOfLatestToast());
		// After the refusal, both pickers show the booking's stored times again.
		assertEquals("12:00", text(edit, R.id.startDateTimepicker));
		assertEquals("13:00", text(edit, R.id.endDateTimepicker));
		// Runs pending main-thread work, so a late save would reach the record before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(start, booking.get("start"));
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	@Test
	public void anOwnUseItemIsChangedAndRemovedAtTheServer() throws Exception {
		login("els@example.com");
		Map<String, Object> own = book(101, day(2, 12, 0), day(2, 14, 0));
		long start = (Long) own.get("start");
		// the own use is the last row, before its line; an own-use item is blocked, which may shrink
		EditReservationActivity edit = edit(-2);
		pickTime(edit, R.id.startDateTimepicker, 13, 0);
		shadowOf(edit).clickMenuItem(R.id.menuItemReady);
		toast(edit.getString(R.string.message_booking_updated_succesfully));
		assertEquals(start + 3600000, own.get("start"));
		assertEquals(start + 7200000, own.get("end"));
		assertEquals("Eigen gebruik", own.get("Description"));
		assertStarted(RentListActivity.class, edit);

		shadowOf(readonly).clickMenuItem(R.id.menuItemRemove);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// The confirmed removal finishes the read-only screen, and the server list is checked only
		// after that.
		until(finishing(readonly));
		assertFalse(server.calendarItems().contains(own));
	}
}
