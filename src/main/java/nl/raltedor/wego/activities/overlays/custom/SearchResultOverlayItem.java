/*
 * Map marker for one search result whose resource is a car; the car's alias becomes the title and
 * its location text the snippet. The primary picture URL is read once at construction, while
 * getResource and getContracts read through the held result on each call.
 */
package nl.raltedor.wego.activities.overlays.custom;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.List;

import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.Option;
import nl.raltedor.wego.model.SearchResult;

public class SearchResultOverlayItem extends OverlayItem
{
	private SearchResult searchResult;
	private String imageURL;

	public SearchResultOverlayItem( GeoPoint point, SearchResult searchResult )
	{
		// Every accessor casts the resource to a car, so a result with another resource type fails
		// here.
		super( point, ((CarResource) searchResult.getResource()).getAlias(),
				((CarResource) searchResult.getResource()).getLocationText() );
		this.searchResult = searchResult;
		imageURL = ((CarResource) searchResult.getResource()).getPrimaryPicture();
	}

	public String getImageURL()
	{
		return imageURL;
	}

	public CarResource getResource()
	{
		return (CarResource) searchResult.getResource();
	}

	public List<Option> getContracts()
	{
		return searchResult.getContracts();
	}

	public final SearchResult getSearchResult()
	{
		return searchResult;
	}
}
