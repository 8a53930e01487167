/*
 * Drives the owner's own-use screen. After logging in as an owner, the test presses ready, waits
 * for the success toast and takes the one calendar item added at the server. Where the app goes
 * next depends on the block. A later block opened from the tab shows the rent list tab, a block
 * that has begun shows home, and a block opened from the home screen's link finishes the screen.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.util.BookingRequestBuilder;

/** The owner's own use of the first own car, in the generic application. */
@Config(application = WeGoApplication.class)
public class NewOwnReservationTest extends HostTest {

	/**
	 * Tab 1 of the generic tabs holds the own-use screen for an owner.
	 */
	private NewOwnReservation openTab() throws Exception {
		login("els@example.com");
		return tab(MainTabActivity.class, 1);
	}

	private Map<String, Object> ready(NewOwnReservation activity) throws Exception {
		// Counted before ready, so the new item is the one at this index; the size check proves
		// exactly one item was added.
		int items = server.calendarItems().size();
		shadowOf(activity).clickMenuItem(R.id.menuItemReady);
		toast(activity.getString(R.string.message_availability_updated_succesfully));
		List<Map<String, Object>> all = server.calendarItems();
		assertEquals(items + 1, all.size());
		return all.get(items);
	}

	private static int currentTab(NewOwnReservation activity) {
		// The screen runs inside the tab screen, so its parent holds the tab host.
		return ((MainTabActivity) activity.getParent()).getTabHost().getCurrentTab();
	}

	@Test
	public void aBlockOfTheFirstCarIsCreatedAndTheRentListShows() throws Exception {
		NewOwnReservation activity = openTab();
		assertEquals("Blauwe Swift", text(activity, R.id.textViewCarType));
		assertEquals("Prinsengracht 263, Amsterdam", text(activity, R.id.textViewCarLocation));
		Map<String, Object> item = ready(activity);
		// The car id comes back as a long, hence 101L.
		assertEquals(101L, item.get("car"));
		assertEquals("Eigen gebruik", item.get("Description"));
		// it starts at the next quarter
		assertTrue((Long) item.get("start") > System.currentTimeMillis());
		// Tab 2 is the rent list.
		assertEquals(2, currentTab(activity));
	}

	@Test
	public void aBlockThatHasBegunShowsHome() throws Exception {
		NewOwnReservation activity = openTab();
		// as if the screen had been open a while: its start, moved on to the next quarter, has come
		BookingRequestBuilder.getInstance().getBookingRequest().getTimeFrame().setStartDate(at(-1));
		ready(activity);
		// Tab 0 is home.
		assertEquals(0, currentTab(activity));
	}

	@Test
	public void fromTheHomeLinkALaterBlockEndsBackOnHome() throws Exception {
		login("els@example.com");
		// An own-use item is running now, so home shows the self-use text and its change link.
		book(101, at(-10), at(60));
		HomeActivity home = tab(MainTabActivity.class, 0);
		until(shows(home, R.id.textViewAutoBeschikbaarheid, home.getString(R.string.message_owner_car_available_self)));
		click(home, R.id.textViewBeschikbaarheidWijzigen);
		NewOwnReservation activity = next(home, NewOwnReservation.class);
		// The block is given a later start date.
		pickDate(activity, R.id.startDateDatepicker, at(1440));
		ready(activity);
		// Opened from home, the screen finishes instead of switching tabs.
		assertTrue(activity.isFinishing());
	}
}
