/*
 * Covers the reservations tab and the read-only booking screen it opens. Bookings are made on the
 * server and the table is checked month by month. Removing a booking through the read-only screen
 * cancels it on the server, and once its result is handed back the list drops that month. Further
 * tests cover the empty list and refresh, the options menu while the booking is still loading, and
 * the menu for a finished ride.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;
import nl.raltedor.wego.util.BookingSelector;

/** The reservations tab and the booking it opens (ReservationReadonlyActivity). */
public class ReservationListTest extends HostTest {

	@Test
	public void futureBookingsByMonthAndARemovedOneIsGone() throws Exception {
		login("jan@example.com");
		book(102, at(-30), at(60));
		// the later booking made first: the list is by start
		book(101, day(35, 12, 0), day(35, 13, 0)).put("Status", "requested");
		Map<String, Object> first = book(101, day(2, 12, 0), day(2, 13, 0));
		ReservationList list = tab(SuzukiMainTabActivity.class, 2);
		TableLayout table = (TableLayout) list.findViewById(R.id.reservations_table);
		// a header, the row and its line for each month; the running ride is not listed
		until(filled(table));
		// Two months, each a header, the booking row and its line, so children 1 and 4 are the
		// rows.
		assertEquals(6, table.getChildCount());
		View accepted = table.getChildAt(1);
		View requested = table.getChildAt(4);
		assertEquals("Suzuki Swift, 5 zitplaatsen", text(accepted, R.id.carDescription));
		assertEquals("accepted", text(accepted, R.id.bookingStatus));
		assertEquals(View.VISIBLE, accepted.findViewById(R.id.bookingImageChecked).getVisibility());
		assertEquals("requested", text(requested, R.id.bookingStatus));
		// A requested booking's status text has this ARGB colour and no checked image.
		assertEquals(0xffff8000, ((TextView) requested.findViewById(R.id.bookingStatus)).getCurrentTextColor());
		assertEquals(View.INVISIBLE, requested.findViewById(R.id.bookingImageChecked).getVisibility());

		accepted.performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(id(first), intent.getIntExtra("bookingId", 0));
		// Built from the started intent, so the screen loads the booking with that id.
		ReservationReadonlyActivity readonly = Robolectric.buildActivity(ReservationReadonlyActivity.class, intent).setup().get();
		assertEquals("Blauwe Swift", text(readonly, R.id.labelCarAlias));
		shadowOf(readonly).clickMenuItem(R.id.menuItemRemove);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Confirming the removal cancels the booking on the server before the screen finishes.
		until(finishing(readonly));
		assertEquals("canceled", first.get("Status"));
		// Robolectric does not pass results back on its own, so the read-only screen's result is
		// handed to the list, which then shows only the remaining month.
		shadowOf(list).receiveResult(intent, shadowOf(readonly).getResultCode(), shadowOf(readonly).getResultIntent());
		until(children(table, 3));
	}

	@Test
	public void noBookingsGivesTheToastAndRefreshLoadsThemAgain() throws Exception {
		login("jan@example.com");
		ReservationList list = tab(SuzukiMainTabActivity.class, 2);
		toast(list.getString(R.string.message_no_booking_found));
		// Booked after the empty load, so only the refresh can bring it in; three children are one
		// month's header, row and line.
		book(101, day(1, 12, 0), day(1, 13, 0));
		click(list, R.id.buttonRefresh);
		until(children((TableLayout) list.findViewById(R.id.reservations_table), 3));
	}

	@Test
	public void aBookingStillBeingFetchedGetsTheHomeMenuAndOnceLoadedItsOwn() throws Exception {
		login("jan@example.com");
		Map<String, Object> booking = book(101, day(2, 12, 0), day(2, 13, 0));
		Intent intent = new Intent(app, ReservationReadonlyActivity.class).putExtra("bookingId", id(booking));
		ReservationReadonlyActivity readonly;
		Menu menu = new RoboMenu(app);
		// the stand-in answers only once the lock is let go
		synchronized (server) {
			readonly = Robolectric.buildActivity(ReservationReadonlyActivity.class, intent).setup().get();
			// The menu is built while the booking cannot yet be fetched, so only the home item is
			// expected.
			readonly.onCreateOptionsMenu(menu);
		}
		assertNotNull(menu.findItem(R.id.menuItemHome));
		until(shows(readonly, R.id.labelCarAlias, "Blauwe Swift"));
		// A fresh menu, so the remove item cannot be left over from the first build.
		menu = new RoboMenu(app);
		readonly.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menuItemRemove));
	}

	@Test
	public void aFinishedBookingCanNeitherBeEditedNorRemoved() throws Exception {
		login("jan@example.com");
		Booking last = service().getLastRide();
		// The read-only screen gets the finished ride through the BookingSelector singleton as
		// well as by id.
		BookingSelector.getInstance().setSelectedBooking(last);
		Intent intent = new Intent(app, ReservationReadonlyActivity.class).putExtra("bookingId", last.getBookingId());
		Menu menu = new RoboMenu(app);
		Robolectric.buildActivity(ReservationReadonlyActivity.class, intent).setup().get().onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.menuItemEdit));
		assertNull(menu.findItem(R.id.menuItemRemove));
		assertNotNull(menu.findItem(R.id.menuItemHome));
	}
}
