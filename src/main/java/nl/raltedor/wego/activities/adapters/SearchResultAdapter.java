/*
 * Fills list rows for search results, each wrapping a car, and starts reservation creation when a
 * full match is tapped. Each row's look depends on isMatchFull: full matches are enabled on white
 * with a disclosure marker, and partial matches are disabled on light grey without it. The texts
 * show the distance, the alias with the license plate, and the hour, kilometre and day rates. The
 * photo and favourite star come from the shared ImageDownloader and persistency manager. A tap
 * records the car in the BookingRequestBuilder singleton and opens CreateReservation.
 */
package nl.raltedor.wego.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.CreateReservation;
import nl.raltedor.wego.activities.views.CustomTextView;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.SearchResult;
import nl.raltedor.wego.persistency.DeelautoPersistencyManager;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.ImageDownloader;

public class SearchResultAdapter extends ArrayAdapter<SearchResult> {

	private int searchResultItemLayout;
	private DeelautoPersistencyManager persistencyManager;
	private ImageDownloader imageDownloader;

	/**
	 * The helpers are looked up once per adapter, not once per row.
	 */
	public SearchResultAdapter(Context context, int searchResultItemLayout, List<SearchResult> searchResults) {
		super(context, searchResultItemLayout, searchResults);
		this.searchResultItemLayout = searchResultItemLayout;
		this.persistencyManager = DeelautoPersistencyManager.getInstance(context);
		this.imageDownloader = ((WeGoApplication)context.getApplicationContext()).getImageDownloader();
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			// Inflate XML layout file
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = vi.inflate(searchResultItemLayout, null);
		}

		// A null item skips all binding, so a recycled row keeps its earlier content.
		final SearchResult result = getItem(position);
		
		if (result != null) {

			// The wrapped resource is cast to CarResource, so any other resource type would throw
			// ClassCastException here.
			final CarResource resource = (CarResource)result.getResource();
			
			// A disabled view does not fire its click listener, so only full matches open a
			// reservation, even though every row gets a listener below.
			rowView.setEnabled(result.isMatchFull());
			// Both colours are set explicitly because a recycled row may carry the other state
			// from a previous item.
			if(!result.isMatchFull()){
				rowView.setBackgroundColor(Color.LTGRAY);
			} else {
				rowView.setBackgroundColor(Color.WHITE);
			}

			View disclosure = rowView.findViewById(R.id.balloon_disclosure);
			disclosure.setVisibility(result.isMatchFull()? View.VISIBLE:View.GONE);
			
			
			CustomTextView distance = (CustomTextView) rowView.findViewById(R.id.distance);
			// Unlike CarResourcesAdapter, the real distance from the search result fills the first
			// format slot.
			distance.setText(String.format(getContext().getString(R.string.value_car_distance_seats_options), result.getDistance(), resource.getNumberOfSeats(),
					resource.getOptions()));

			CustomTextView carLocation = (CustomTextView) rowView.findViewById(R.id.carLocation);
			carLocation.setText((resource.getLocationText()));

			CustomTextView carAlias = (CustomTextView) rowView.findViewById(R.id.carAlias);
			// Shows the alias followed by two spaces and the license plate in parentheses.
			carAlias.setText(resource.getAlias()+ "  ("+resource.getLicensePlateNumber()+")");

			CustomTextView costs = (CustomTextView) rowView.findViewById(R.id.costs);
			// The third cost value here is the day rate, not the fuel cost.
			String value = String.format(getContext().getString(R.string.value_costs), resource.getHourRate(), resource.getKilometerRate(), resource.getRatePerDay());
			costs.setText(value);

			ImageView carImage = (ImageView) rowView.findViewById(R.id.carImage);
			this.imageDownloader.download(resource.getPrimaryPicture(), carImage);

			ImageView starImage = (ImageView) rowView.findViewById(R.id.imageStar);
			starImage.setVisibility(persistencyManager.isFavoriteCar(resource.getId()) ? View.VISIBLE : View.INVISIBLE);
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BookingRequestBuilder.getInstance().setResource(resource);
					startCreateReservationView();
				}
			});
		}

		return rowView;
	}

	/**
	 * The intent has no extras. The chosen car is recorded only in BookingRequestBuilder, which
	 * the click handler sets right before calling this.
	 */
	private void startCreateReservationView() {
		Intent intent = new Intent(getContext(), CreateReservation.class);
		getContext().startActivity(intent);
	}
}
