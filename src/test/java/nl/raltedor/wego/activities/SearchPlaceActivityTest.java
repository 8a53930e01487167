/*
 * Robolectric tests of the place search. A query reaches an already created SearchPlaceActivity as
 * an ACTION_SEARCH intent, and its suggestions fill the list in the background. The first test
 * chooses a suggestion and checks that GooglePlaceMapActivity opens centred on that place with the
 * free cars as pins. It waits on the serial AsyncTask executor so that no later search can still
 * change the pins. The second test checks that a newly created search screen shows nothing from an
 * earlier search.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;

public class SearchPlaceActivityTest extends HostTest {

	@Test
	public void aSuggestionShowsThePlaceWithTheFreeCarsAroundIt() throws Exception {
		NewReservation tab = newReservationTab(46);
		click(tab, R.id.buttonChoosePlace);
		// The activity is built from the intent the tab started, so it gets the extras that tab
		// put in it.
		ActivityController<SearchPlaceActivity> search = Robolectric.buildActivity(SearchPlaceActivity.class,
				shadowOf(tab).getNextStartedActivity()).setup();

		// newIntent hands the query to the activity that is already running instead of creating a
		// new one.
		search.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "centraal"));
		final ListView places = (ListView) search.get().findViewById(R.id.placesList);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return places.getAdapter().getCount() == 2;
			}
		});
		View row = places.getAdapter().getView(0, null, places);
		assertEquals("Amsterdam Centraal, Stationsplein, 1012 AB Amsterdam", text(row, R.id.placeName));
		// Clicking the first suggestion starts the map activity, which the next line builds from
		// that started intent.
		places.performItemClick(row, 0, 0);

		// map blocks until both overlays hold three pins in total.
		MapView map = map(next(search.get(), GooglePlaceMapActivity.class), 3);
		// a search queued behind the first would have posted its pins before this marker runs
		final boolean[] marker = { false };
		// SERIAL_EXECUTOR runs its tasks one after another, so once this marker task has run,
		// every AsyncTask queued before it on that executor has finished too.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				marker[0] = true;
			}
		});
		until(new Callable<Boolean>() {
			public Boolean call() {
				return marker[0];
			}
		});
		// GeoPoint takes microdegrees, so 52379100 and 4900300 stand for 52.3791 and 4.9003
		// degrees.
		assertEquals(new GeoPoint(52379100, 4900300), map.getMapCenter());
		// one car to a point only: not the two at the Prinsengracht
		assertEquals("[Groene Yaris, Piets Vitara, Witte Zoe]", pins(map, 0));
	}

	@Test
	public void aNewSearchScreenListsNoPlacesOfAnEarlierOne() throws Exception {
		ActivityController<SearchPlaceActivity> search = Robolectric.buildActivity(SearchPlaceActivity.class).setup();
		search.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "centraal"));
		final ListView places = (ListView) search.get().findViewById(R.id.placesList);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return places.getAdapter().getCount() == 2;
			}
		});
		// A separately built instance must start with an empty adapter, even though the first
		// instance still holds two places.
		SearchPlaceActivity again = Robolectric.setupActivity(SearchPlaceActivity.class);
		assertEquals(0, ((ListView) again.findViewById(R.id.placesList)).getAdapter().getCount());
	}
}
