/*
 * Supplies the list screen's resources by calling searchHomeResources on the application's booking
 * service with the time frame of the shared booking request.
 */
package nl.raltedor.wego.activities;

import android.content.SharedPreferences;

import java.util.List;

import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.SearchResult;
import nl.raltedor.wego.util.BookingRequestBuilder;

public class HomeLocation extends ResourcesListActivity {

	@Override
	List<SearchResult> getFreeResources(final SharedPreferences prefs) {
		return ((WeGoApplication) getApplicationContext()).getBmuService().searchHomeResources(BookingRequestBuilder.getInstance().getBookingRequest().getTimeFrame());
	}
}
