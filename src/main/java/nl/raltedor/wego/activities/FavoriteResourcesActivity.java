/*
 * Fills the parent resource list with the user's favourite cars that are searched for the time
 * frame of the request currently being built.
 */
package nl.raltedor.wego.activities;

import android.content.SharedPreferences;

import java.util.List;

import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.SearchResult;
import nl.raltedor.wego.util.BookingRequestBuilder;

public class FavoriteResourcesActivity extends ResourcesListActivity {
	
	@Override
	List<SearchResult> getFreeResources(SharedPreferences prefs) {
		return ((WeGoApplication)getApplicationContext()).getBmuService().searchFavoriteResources(BookingRequestBuilder.getInstance().getBookingRequest().getTimeFrame()); 
	}

}
