/*
 * Checks the map of nearby cars: its centre and the pins split over two overlays. A free car's
 * balloon leads to a reservation, a partly booked car's balloon leads only to its calendar, and a
 * grouped pin opens a list. A long pan triggers a new search.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.SearchResult;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.BookingRequestBuilder;

public class CurrentLocationTest extends HostTest {

	/** Taps the pin with the title and then its balloon. */
	private static void tapBalloon(MapView map, int overlay, String title) {
		// Taps each pin with that title, then clicks the map's last child, which is where the
		// tapped pin's balloon ends up.
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(overlay);
		for (int i = 0; i < pins.size(); i++) {
			if (pins.getItem(i).getTitle().equals(title)) {
				pins.onTap(pins.getItem(i).getPoint(), map);
				map.getChildAt(map.getChildCount() - 1).performClick();
			}
		}
	}

	private static CurrentLocation open(int days) {
		// The request time is 03:00 on the given day, so a booking from 03:30 leaves a car only
		// partly free.
		BookingRequestBuilder.getInstance().setTimeFrame(new TimeFrame(day(days, 3, 0)));
		return Robolectric.setupActivity(CurrentLocation.class);
	}

	@Test
	public void theMapShowsTheCarsAroundTheDeviceAndAFreeCarsBalloonReservesIt() throws Exception {
		NewReservation tab = newReservationTab(40);
		book(104, day(40, 3, 30), day(40, 4, 30));
		click(tab, R.id.buttonCurrentLocation);
		MapView map = map(next(tab, CurrentLocation.class), 4);
		// GeoPoint takes microdegrees; the map is centred on the device location.
		assertEquals(new GeoPoint(52370200, 4895200), map.getMapCenter());
		// Overlay 0 holds free cars and groups; overlay 1 holds the car that is booked during part
		// of the time.
		assertEquals("[2 auto's, Groene Yaris, Piets Vitara]", pins(map, 0));
		assertEquals("[Witte Zoe]", pins(map, 1));

		tapBalloon(map, 0, "Piets Vitara");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertStarted(CreateReservation.class, tab);
		// The confirmed balloon puts its car, 103, into the request.
		assertEquals(103, BookingRequestBuilder.getInstance().getBookingRequest().getResource().getId());
	}

	@Test
	public void aPartlyFreeCarCannotBeReservedAndSeveralCarsOpenTheirList() throws Exception {
		login("jan@example.com");
		book(104, day(41, 3, 30), day(41, 4, 30));
		CurrentLocation activity = open(41);
		MapView map = map(activity, 4);

		tapBalloon(map, 1, "Witte Zoe");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// A partly free car offers no reserve button; the other button opens its calendar.
		assertEquals(View.GONE, choice.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		press(choice, AlertDialog.BUTTON_NEGATIVE);
		Intent calendar = assertStarted(CarCalendarActivity.class, activity);
		assertEquals(104, calendar.getIntExtra("resourceId", 0));

		tapBalloon(map, 0, "2 auto's");
		ListView rows = rows(next(activity, GarageResourcesListActivity.class));
		assertEquals(2, rows.getAdapter().getCount());
		// The grouped pin lists both cars, with car 102 second.
		assertEquals(102, ((SearchResult) rows.getAdapter().getItem(1)).getResource().getId());
	}

	@Test
	public void aPanOfMoreThanFourKilometresSearchesAgainWithTheZoomsRadius() throws Exception {
		login("jan@example.com");
		CurrentLocation activity = open(42);
		MapView map = map(activity, 4);
		map.getController().setZoom(16);
		// 1.9 km: car 103 lies there, but no new search
		drag(map, new GeoPoint(52353500, 4893800));
		// 4.2 km from the device: only car 105 within the 1000 m of zoom 16, in place of the earlier pins
		drag(map, new GeoPoint(52384000, 4838000));
		map(activity, 1);
		assertEquals("[Groene Yaris]", pins(map, 0));
	}
}
