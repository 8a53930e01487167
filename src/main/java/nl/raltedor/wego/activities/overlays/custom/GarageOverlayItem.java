/*
 * Map marker for a garage holding several search results at one point. Its title is the result
 * count followed by " auto's" and its snippet is the first result's location text.
 */
package nl.raltedor.wego.activities.overlays.custom;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.Option;
import nl.raltedor.wego.model.SearchResult;

public class GarageOverlayItem extends OverlayItem
{
	private List<SearchResult> searchResults;

	/**
	 * The list must be non-empty, since the snippet is read from its first element.
	 */
	public GarageOverlayItem( GeoPoint point, List<SearchResult> searchResults )
	{
		super( point, searchResults.size() + " auto's", searchResults.get( 0 ).getLocationText() );
		this.searchResults = searchResults;
	}

	public List<CarResource> getResources()
	{
		List<CarResource> retval = new ArrayList<CarResource>();
		for( SearchResult sr : searchResults )
		{
			// Each result's resource is cast to a car, so every result must carry a car.
			retval.add( (CarResource) sr.getResource() );
		}
		return retval;
	}

	public List<Option> getContracts()
	{
		// The first result's contracts stand for the whole garage; an empty list yields a new
		// empty list.
		return searchResults.size() > 0 ? searchResults.get( 0 ).getContracts()
				: new ArrayList<Option>();
	}

	public final List<SearchResult> getSearchResults()
	{
		return searchResults;
	}
}
