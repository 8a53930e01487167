package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;

import nl.raltedor.wego.R;
import nl.raltedor.wego.model.SearchResult;
import nl.raltedor.wego.persistency.DeelautoPersistencyManager;
import nl.raltedor.wego.util.BookingRequestBuilder;

public class ResourcesListActivityTest extends BookingHostTest {

	static ListView rows(Activity activity) throws Exception {
		final ListView rows = (ListView) activity.findViewById(R.id.resources_home_location_table);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null;
			}
		});
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theHomeListShowsTheCarsAndAFullyFreeRowOpensTheReservation() throws Exception {
		NewReservation tab = tab(44);
		book(103, day(44, 3, 30));
		tab.findViewById(R.id.buttonHomeAddress).performClick();
		ListView rows = rows(next(tab, HomeLocation.class));

		assertEquals(5, rows.getAdapter().getCount());
		assertEquals(103, ((SearchResult) rows.getAdapter().getItem(2)).getResource().getId());
		assertFalse(rows.getAdapter().getView(2, null, rows).isEnabled());
		final View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Blauwe Swift  (12-ABC-3)", text(row, R.id.carAlias));
		assertEquals("Prinsengracht 263, Amsterdam", text(row, R.id.carLocation));
		assertEquals("0.7 km, 5 zitplaatsen, Airco, Bluetooth, Stuurbekrachtiging, USB, ", text(row, R.id.distance));
		assertEquals("€ 4.50 per uur, € 0.25 per km, € 35.00", text(row, R.id.costs));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.imageStar).getVisibility());
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) row.findViewById(R.id.carImage)).getDrawable() != null;
			}
		});

		row.performClick();
		assertEquals(CreateReservation.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		assertEquals(101, BookingRequestBuilder.getInstance().getBookingRequest().getResource().getId());
	}

	@Test
	public void theFavouritesListShowsOnlyTheFavouriteCarsWithTheirStar() throws Exception {
		DeelautoPersistencyManager favourites = DeelautoPersistencyManager.getInstance(app);
		favourites.addFavoriteCar(105);
		try {
			NewReservation tab = tab(45);
			tab.findViewById(R.id.buttonFavorites).performClick();
			ListView rows = rows(next(tab, FavoriteResourcesActivity.class));
			assertEquals(1, rows.getAdapter().getCount());
			View row = rows.getAdapter().getView(0, null, rows);
			assertEquals("Groene Yaris  (78-KLM-9)", text(row, R.id.carAlias));
			assertEquals(View.VISIBLE, row.findViewById(R.id.imageStar).getVisibility());
		} finally {
			favourites.removeFavoriteCar(105);
		}
	}
}
