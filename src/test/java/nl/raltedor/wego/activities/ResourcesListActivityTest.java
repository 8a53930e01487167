/*
 * Robolectric tests of the two car lists that a new-reservation tab opens: the list around the
 * home address and the list of favourite cars. Each test gets a logged-in reservation tab from
 * newReservationTab, clicks one of its buttons and builds the activity that click started with
 * next. It then reads rows straight from the list adapter, so the row count, order and texts all
 * come from the server's seed data. The favourites test adds a favourite to persistent storage and
 * removes it in a finally block, so later tests start without it.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.SearchResult;
import nl.raltedor.wego.persistency.DeelautoPersistencyManager;
import nl.raltedor.wego.util.BookingRequestBuilder;

public class ResourcesListActivityTest extends HostTest {

	@Test
	public void theHomeListShowsTheCarsAndAFullyFreeRowOpensTheReservation() throws Exception {
		// The start is picked at 03:00 on today plus 44 days.
		NewReservation tab = newReservationTab(44);
		// Car 103 gets booked from 03:30 to 04:30 on that day, so its row is expected to be shown
		// but disabled, while the other rows stay clickable.
		book(103, day(44, 3, 30), day(44, 4, 30));
		click(tab, R.id.buttonHomeAddress);
		ListView rows = rows(next(tab, HomeLocation.class));

		assertEquals(5, rows.getAdapter().getCount());
		assertEquals(103, ((SearchResult) rows.getAdapter().getItem(2)).getResource().getId());
		// A disabled row view cannot be clicked, so a partly booked car cannot be chosen from this
		// list.
		assertFalse(rows.getAdapter().getView(2, null, rows).isEnabled());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Blauwe Swift  (12-ABC-3)", text(row, R.id.carAlias));
		assertEquals("Prinsengracht 263, Amsterdam", text(row, R.id.carLocation));
		// measured from jan's own home
		assertEquals("1.2 km, 5 zitplaatsen, Airco, Bluetooth, Stuurbekrachtiging, USB, ", text(row, R.id.distance));
		assertEquals("€ 4.50 per uur, € 0.25 per km, € 35.00", text(row, R.id.costs));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.imageStar).getVisibility());
		// The car picture loads in the background, so the test polls the main looper until the
		// image view holds a drawable.
		until(hasPicture((ImageView) row.findViewById(R.id.carImage)));

		// Clicking the first, fully free row starts CreateReservation and stores its car, id 101,
		// in the shared BookingRequestBuilder that setUpHost clears before each test.
		row.performClick();
		assertStarted(CreateReservation.class, tab);
		assertEquals(101, BookingRequestBuilder.getInstance().getBookingRequest().getResource().getId());
	}

	@Test
	public void theFavouritesListShowsOnlyTheFavouriteCarsWithTheirStar() throws Exception {
		DeelautoPersistencyManager favourites = DeelautoPersistencyManager.getInstance(app);
		favourites.addFavoriteCar(105);
		try {
			NewReservation tab = newReservationTab(45);
			click(tab, R.id.buttonFavorites);
			// FavoriteResourcesActivity uses the same list id as the home list, which is why the
			// rows helper works for both.
			ListView rows = rows(next(tab, FavoriteResourcesActivity.class));
			assertEquals(1, rows.getAdapter().getCount());
			View row = rows.getAdapter().getView(0, null, rows);
			assertEquals("Groene Yaris  (78-KLM-9)", text(row, R.id.carAlias));
			assertEquals(View.VISIBLE, row.findViewById(R.id.imageStar).getVisibility());
		} finally {
			// The finally block removes the favourite even when an assertion fails, so later tests
			// find no favourite.
			favourites.removeFavoriteCar(105);
		}
	}
}
