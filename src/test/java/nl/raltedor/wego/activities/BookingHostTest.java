package nl.raltedor.wego.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.BookingRequest;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;

/**
 * The host test of finding and booking: the new-reservation tab and its pickers; the bookings made at the stand-in
 * server are cancelled afterwards, so later tests find the cars free.
 */
public abstract class BookingHostTest extends HostTest {

	private List<Map<String, Object>> before;

	@Before
	public void rememberBookings() {
		before = server.bookings();
	}

	@After
	public void cancelNewBookings() {
		for (Map<String, Object> booking : server.bookings()) {
			if (!before.contains(booking)) {
				booking.put("Status", "canceled");
			}
		}
	}

	/** Today plus the days, at the time. */
	static Calendar day(int days, int hour, int minute) {
		Calendar c = new GregorianCalendar();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	static void pickDate(Activity activity, int button, Calendar date) {
		activity.findViewById(button).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pickTime(Activity activity, int button, int hour, int minute) {
		activity.findViewById(button).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Jan's new-reservation tab, the start picked at 03:00 on today plus the days. */
	NewReservation tab(int days) throws Exception {
		login("jan@example.com");
		SuzukiMainTabActivity tabs = Robolectric.buildActivity(SuzukiMainTabActivity.class).setup().get();
		NewReservation tab = (NewReservation) tabs.getLocalActivityManager().getCurrentActivity();
		pickDate(tab, R.id.startDateDatepicker, day(days, 0, 0));
		pickTime(tab, R.id.startDateTimepicker, 3, 0);
		return tab;
	}

	/** The map of the activity once its two overlays hold that many pins. */
	static MapView map(Activity activity, final int pins) throws Exception {
		final MapView map = (MapView) activity.findViewById(R.id.mapCurrentLocation);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((ItemizedOverlay<?>) map.getOverlays().get(0)).size() + ((ItemizedOverlay<?>) map.getOverlays().get(1)).size() == pins;
			}
		});
		return map;
	}

	/** The titles of the pins of the map's first (0) or second (1) overlay. */
	static String pins(MapView map, int overlay) {
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(overlay);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pins.size(); i++) {
			titles.add(pins.getItem(i).getTitle());
		}
		Collections.sort(titles);
		return titles.toString();
	}

	/** Books the car for an hour from the start, as the logged in driver. */
	void book(int car, Calendar start) {
		BookingRequest request = new BookingRequest();
		request.setResource(new CarResource(car));
		request.setTimeFrame(new TimeFrame(start));
		assertTrue(((WeGoApplication) app).getBmuService().createBooking(request));
	}
}
