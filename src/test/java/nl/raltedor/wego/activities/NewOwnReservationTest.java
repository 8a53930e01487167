package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.util.BookingRequestBuilder;

/** The owner's own use of the first own car, in the generic application. */
@Config(application = WeGoApplication.class)
public class NewOwnReservationTest extends Bookings {

	private NewOwnReservation openTab() throws Exception {
		clear();
		login("els@example.com");
		return tab(MainTabActivity.class, 1);
	}

	private Map<String, Object> ready(NewOwnReservation activity) throws Exception {
		int items = server.calendarItems().size();
		shadowOf(activity).clickMenuItem(R.id.menuItemReady);
		until(toast(activity.getString(R.string.message_availability_updated_succesfully)));
		List<Map<String, Object>> all = server.calendarItems();
		assertEquals(items + 1, all.size());
		return all.get(items);
	}

	private static int currentTab(NewOwnReservation activity) {
		return ((MainTabActivity) activity.getParent()).getTabHost().getCurrentTab();
	}

	@Test
	public void aBlockOfTheFirstCarIsCreatedAndTheRentListShows() throws Exception {
		NewOwnReservation activity = openTab();
		assertEquals("Blauwe Swift", text(activity, R.id.textViewCarType));
		assertEquals("Prinsengracht 263, Amsterdam", text(activity, R.id.textViewCarLocation));
		Map<String, Object> item = ready(activity);
		assertEquals(101L, item.get("car"));
		assertEquals("Eigen gebruik", item.get("Description"));
		// it starts at the next quarter
		assertTrue((Long) item.get("start") > System.currentTimeMillis());
		assertEquals(2, currentTab(activity));
	}

	@Test
	public void aBlockThatHasBegunShowsHome() throws Exception {
		NewOwnReservation activity = openTab();
		// as if the screen had been open a while: its start, moved on to the next quarter, has come
		BookingRequestBuilder.getInstance().getBookingRequest().getTimeFrame().setStartDate(at(-1));
		ready(activity);
		assertEquals(0, currentTab(activity));
	}

	@Test
	public void fromTheHomeLinkALaterBlockEndsBackOnHome() throws Exception {
		clear();
		login("els@example.com");
		book(101, at(-10), at(60));
		HomeActivity home = tab(MainTabActivity.class, 0);
		until(shows(home, R.id.textViewAutoBeschikbaarheid, home.getString(R.string.message_owner_car_available_self)));
		home.findViewById(R.id.textViewBeschikbaarheidWijzigen).performClick();
		NewOwnReservation activity = next(home, NewOwnReservation.class);
		Calendar tomorrow = at(1440);
		activity.findViewById(R.id.startDateDatepicker).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ready(activity);
		assertTrue(activity.isFinishing());
	}
}
