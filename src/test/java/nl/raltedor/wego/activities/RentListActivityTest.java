/*
 * Checks the owner's rent list tab in the generic application. Rentals by others and the owner's
 * own use appear by start time with their labels, a rental row opens its booking, and confirming
 * the delete on an own-use row removes it from the table and from the server. The other tests
 * expect the no-rents toast when only ended own use exists, and when the owner's cars are taken
 * away on the server.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;

/** The owner's rent list tab, in the generic application. */
@Config(application = WeGoApplication.class)
public class RentListActivityTest extends HostTest {

	/** The booking rows, without the month headers and lines. */
	private static List<View> rows(TableLayout table) {
		// A child counts as a booking row when it holds a bookingStatus view; findViewById also
		// checks the child itself, and month headers and lines return null.
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < table.getChildCount(); i++) {
			if (table.getChildAt(i).findViewById(R.id.bookingStatus) != null) {
				rows.add(table.getChildAt(i));
			}
		}
		return rows;
	}

	@Test
	public void rentalsAndOwnUseAreListedAndOwnUseIsDeleted() throws Exception {
		login("jan@example.com");
		// Booked under one account on car 101; the second booking, under the owner's account on
		// the same car, is listed as own use.
		Map<String, Object> rental = book(101, day(3, 12, 0), day(3, 13, 0));
		login("els@example.com");
		Map<String, Object> own = book(101, day(3, 14, 0), day(3, 16, 0));
		RentListActivity list = tab(MainTabActivity.class, 2);
		TableLayout table = (TableLayout) list.findViewById(R.id.reservations_table);
		until(filled(table));
		// by start: the seed's ride of two days ago, finished, the rental and the own use
		List<View> rows = rows(table);
		assertEquals(3, rows.size());
		assertEquals(list.getString(R.string.label_driver), text(rows.get(0), R.id.bookingStatus));
		// The seed ride's duration is formatted from the float 1.75.
		assertEquals(String.format(list.getString(R.string.value_rent_duration), 1.75f), text(rows.get(0), R.id.carLocation));
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.bookingImageChecked).getVisibility());
		assertEquals(View.INVISIBLE, rows.get(1).findViewById(R.id.bookingImageChecked).getVisibility());
		assertEquals(list.getString(R.string.label_owner), text(rows.get(2), R.id.bookingStatus));
		assertEquals(list.getString(R.string.label_reserved_own_use), text(rows.get(2), R.id.carOptions));
		assertEquals(list.getString(R.string.value_schedule_incidentally), text(rows.get(2), R.id.carLocation));

		rows.get(1).performClick();
		// A rental row opens its booking by id.
		assertEquals(id(rental), shadowOf(list).getNextStartedActivity().getIntExtra("bookingId", 0));

		rows.get(2).findViewById(R.id.bookingImageChecked).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// The target count is taken before the delete finishes: the own-use row and its line go,
		// leaving two children fewer.
		until(children(table, table.getChildCount() - 2));
		assertFalse(server.calendarItems().contains(own));
	}

	@Test
	public void withoutRentalsOrOwnUseToComeTheToastShows() throws Exception {
		login("piet@example.com");
		// the owner's choice at login
		service().getUser().setDriverRole(null);
		// an own use that has ended is not shown
		book(103, at(-180), at(-120));
		RentListActivity list = tab(MainTabActivity.class, 2);
		toast(list.getString(R.string.message_no_rents_found));
	}

	@Test
	public void anOwnerWhoseCarsAreGoneGetsTheToast() throws Exception {
		login("els@example.com");
		List<Map<String, Object>> hers = new ArrayList<Map<String, Object>>();
		synchronized (server) {
			for (Map<String, Object> car : server.cars()) {
				// Owner values are Longs, so 2L is needed for equals to match; the change is made
				// under the server's lock so no request sees a half-changed list.
				if (car.get("owner").equals(2L)) {
					hers.add(car);
					car.put("owner", 0L);
				}
			}
		}
		try {
			RentListActivity list = Robolectric.setupActivity(RentListActivity.class);
			toast(list.getString(R.string.message_no_rents_found));
		} finally {
			synchronized (server) {
				for (Map<String, Object> car : hers) {
					car.put("owner", 2L);
				}
			}
		}
	}
}
