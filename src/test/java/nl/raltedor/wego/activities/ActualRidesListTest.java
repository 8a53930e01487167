/*
 * Loads the list of running rides against the HostTest bookings. The first test expects one row
 * per running booking, leaving out tomorrow's, and a row click that opens that booking's ride
 * screen. The second covers the empty case, a single ride opening at once, and a reload after
 * returning that opens nothing.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;

/** Nothing in the app starts this list; it is started here as a screen of its own. */
public class ActualRidesListTest extends HostTest {

	@Test
	public void theRunningRidesAreListedAndARowOpensItsRide() throws Exception {
		login("jan@example.com");
		book(101, at(-30), at(60));
		Map<String, Object> second = book(102, at(-20), at(90));
		book(104, day(1, 12, 0), day(1, 13, 0));
		ActualRidesList list = Robolectric.buildActivity(ActualRidesList.class).setup().get();
		TableLayout table = (TableLayout) list.findViewById(R.id.reservations_table);
		until(filled(table));
		// Two running bookings give two rows; row 1 is the second one, on car 102.
		assertEquals(2, table.getChildCount());
		ViewGroup row = (ViewGroup) table.getChildAt(1);
		assertEquals("Rode Alto accepted", ((TextView) row.getChildAt(1)).getText().toString());
		row.performClick();
		ActualRideActivity ride = next(list, ActualRideActivity.class);
		assertEquals(id(second), ride.getIntent().getIntExtra("bookingId", 0));
		assertEquals("Suzuki (34-DEF-5)", text(ride, R.id.buttonCarDetails));
	}

	@Test
	public void withoutARideTheToastShowsAndASingleRideOpensAtOnceButNotAgainOnTheWayBack() throws Exception {
		login("jan@example.com");
		ActivityController<ActualRidesList> controller = Robolectric.buildActivity(ActualRidesList.class).setup();
		ActualRidesList list = controller.get();
		toast(list.getString(R.string.message_no_actual_ride_found));
		book(101, at(-30), at(60));
		click(list, R.id.buttonRefresh);
		// With exactly one running ride the list starts the ride screen by itself.
		assertStarted(ActualRideActivity.class, list);

		// back from the ride screen the list loads again and stays
		controller.pause().resume();
		// The latest dialog is the reload's spinner. Once it closes the reload is done, so the
		// empty next-activity check means something.
		final Dialog spinner = ShadowDialog.getLatestDialog();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !spinner.isShowing();
			}
		});
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
