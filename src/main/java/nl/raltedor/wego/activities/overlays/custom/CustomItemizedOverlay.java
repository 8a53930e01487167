/*
 * Map overlay that shows car search results and garages as tappable markers with balloons, and
 * turns a balloon tap into navigation. Items live in a list that the base class reads through
 * createItem and size, so every change to that list is followed by populate. A garage balloon
 * stores its results in the shared booking request builder and opens a list screen; a single-car
 * balloon opens a dialog whose buttons set the chosen car on that builder before starting the
 * calendar, reservation or detail screen.
 */
package nl.raltedor.wego.activities.overlays.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.ArrayList;

import nl.raltedor.wego.R;
import nl.raltedor.wego.activities.CarCalendarActivity;
import nl.raltedor.wego.activities.CarResourceActivity;
import nl.raltedor.wego.activities.CreateReservation;
import nl.raltedor.wego.activities.GarageResourcesListActivity;
import nl.raltedor.wego.util.BookingRequestBuilder;

public class CustomItemizedOverlay<Item extends OverlayItem> extends
		BalloonItemizedOverlay<OverlayItem>
{
	/**
	 * Backing list for the overlay; its indices are the ones passed to createItem.
	 */
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private Context context;

	public CustomItemizedOverlay( Drawable defaultMarker, MapView mapView )
	{
		// boundCenter anchors the marker image on its centre rather than its corner.
		super( boundCenter( defaultMarker ), mapView );
		context = mapView.getContext();
		// populate is called even with no items so the base class starts from a consistent, empty
		// item state.
		populate();
	}

	/**
	 * Null items are ignored; each add repopulates, so adding n items runs n populate passes.
	 */
	public void addOverlay( SearchResultOverlayItem overlay )
	{
		if( overlay != null )
		{
			m_overlays.add( overlay );
			populate();
		}
	}

	public void addOverlay( GarageOverlayItem overlay )
	{
		if( overlay != null )
		{
			m_overlays.add( overlay );
			populate();
		}
	}

	public void clear()
	{
		m_overlays.clear();
		populate();
	}

	@Override
	protected OverlayItem createItem( int i )
	{
		return m_overlays.get( i );
	}

	@Override
	public int size()
	{
		return m_overlays.size();
	}

	/**
	 * Returns true in every case, marking the tap as handled.
	 */
	@Override
	protected boolean onBalloonTap( final int index, final OverlayItem item )
	{
		if( item instanceof GarageOverlayItem )
		{
			GarageOverlayItem garageItem = ((GarageOverlayItem) item);

			BookingRequestBuilder.getInstance().setSearchResults( garageItem.getSearchResults() );

			Intent newIntent = new Intent( context, GarageResourcesListActivity.class );
			context.startActivity( newIntent );
		} else
		{
			// Any item that is not a garage is cast to a search-result item, so only these two
			// item types may be added.
			final SearchResultOverlayItem overlayItem = (SearchResultOverlayItem) item;

			AlertDialog.Builder builder = new AlertDialog.Builder( context );
			builder.setTitle( overlayItem.getTitle() );
			builder.setCancelable( true );
			builder.setInverseBackgroundForced( true );

			// The calendar option is always offered and passes the car id as the resourceId extra.
			builder.setNegativeButton( R.string.choise_car_calendar,
					new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which )
						{
							BookingRequestBuilder.getInstance().getBookingRequest()
									.setResource( overlayItem.getResource() );
							Bundle params = new Bundle();
							params.putInt( "resourceId", overlayItem.getResource().getId() );
							Intent newIntent = new Intent( context, CarCalendarActivity.class );
							newIntent.putExtras( params );
							context.startActivity( newIntent );
						}
					} );

			// The reserve button only appears when the result is a full match.
			if( overlayItem.getSearchResult().isMatchFull() )
			{
				builder.setPositiveButton( R.string.choise_car_reserve,
						new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int which )
							{
								BookingRequestBuilder.getInstance()
										.getBookingRequest().setResource( overlayItem.getResource() );
								Intent newIntent = new Intent( context, CreateReservation.class );
								context.startActivity( newIntent );
							}
						} );
			}

			// The detail option sets the car on the booking request the same way and passes its
			// id.
			builder.setNeutralButton( R.string.choise_car_detail,
					new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which )
						{
							BookingRequestBuilder.getInstance()
									.getBookingRequest().setResource( overlayItem.getResource() );

							Bundle params = new Bundle();
							params.putInt( "resourceId", overlayItem.getResource().getId() );
							Intent newIntent = new Intent( context, CarResourceActivity.class );
							newIntent.putExtras( params );
							context.startActivity( newIntent );
						}
					} );

			AlertDialog alert = builder.create();
			alert.show();
		}
		return true;
	}

	@Override
	protected BalloonOverlayView<OverlayItem> createBalloonOverlayView()
	{
		// Balloons use the custom view, offset by the base class's bottom offset.
		return new CustomBalloonOverlayView<OverlayItem>( getMapView().getContext(),
				getBalloonBottomOffset() );
	}
}
