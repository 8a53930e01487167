/*
 * Fills a list row for each CarResource and opens that car's detail screen when the row is tapped.
 * Rows are recycled through convertView and inflated from the given layout only when none is
 * passed in. Text fields are filled from resource values through format strings. The photo is
 * handed to the application's shared ImageDownloader, and a star shows if the persistency manager
 * marks the car as a favourite. A tap first stores the resource in the BookingRequestBuilder
 * singleton and then starts CarResourceActivity with the car's id.
 */
package nl.raltedor.wego.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.CarResourceActivity;
import nl.raltedor.wego.activities.views.CustomTextView;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.persistency.DeelautoPersistencyManager;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.ImageDownloader;

public class CarResourcesAdapter extends ArrayAdapter<CarResource> {

	private int carResourceItemLayout;
	private DeelautoPersistencyManager persistencyManager;
	private ImageDownloader imageDownloader;

	/**
	 * The persistency manager and image downloader are fetched once here and shared by every row.
	 */
	public CarResourcesAdapter(Context context, int carResourceItemLayout, List<CarResource> carResources) {
		super(context, carResourceItemLayout, carResources);
		this.carResourceItemLayout = carResourceItemLayout;
		this.persistencyManager = DeelautoPersistencyManager.getInstance(context);
		this.imageDownloader = ((WeGoApplication) context.getApplicationContext()).getImageDownloader();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			// Inflate XML layout file
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the row is not attached to the list here; the ListView
			// adds it.
			rowView = vi.inflate(carResourceItemLayout, null);
		}
		
		final CarResource resource = getItem(position);

		// For a null item the recycled row is returned as it is, still holding the previous item's
		// texts and click listener.
		if (resource != null) {

			CustomTextView distance = (CustomTextView) rowView.findViewById(R.id.distance);
			// This list has no distance, so 0f fills the distance slot of the format string that
			// is shared with search results.
			distance.setText(String.format(getContext().getString(R.string.value_car_distance_seats_options), 0f, resource.getNumberOfSeats(), resource
					.getOptions()));

			CustomTextView carLocation = (CustomTextView) rowView.findViewById(R.id.carLocation);
			carLocation.setText(resource.getLocationText());

			CustomTextView carAlias = (CustomTextView) rowView.findViewById(R.id.carAlias);
			carAlias.setText(resource.getAlias());

			CustomTextView costs = (CustomTextView) rowView.findViewById(R.id.costs);
			// The third cost value is the fuel cost, where SearchResultAdapter puts the day rate.
			String value = String.format(getContext().getString(R.string.value_costs), resource.getHourRate(), resource.getKilometerRate(), resource.getFuelCosts());
			costs.setText(value);

			ImageView carImage = (ImageView) rowView.findViewById(R.id.carImage);
			this.imageDownloader.download(resource.getPrimaryPicture(), carImage);

			ImageView starImage = (ImageView) rowView.findViewById(R.id.imageStar);
			starImage.setVisibility(persistencyManager.isFavoriteCar(resource.getId()) ? View.VISIBLE : View.INVISIBLE);
			// A new listener replaces any listener left on a recycled row, so a tap always refers
			// to this position's resource.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BookingRequestBuilder.getInstance().setResource(resource);
					startShowResourceView(resource);
				}
			});
		}

		return rowView;
	}

	/**
	 * Only the id travels in the intent under "resourceId". The resource object itself is held in
	 * BookingRequestBuilder, set just before this call.
	 */
	private void startShowResourceView(CarResource resource) {
		Bundle mapBundle = new Bundle();
		mapBundle.putInt("resourceId", resource.getId());

		Intent intent = new Intent(getContext(), CarResourceActivity.class);
		intent.putExtras(mapBundle);
		getContext().startActivity(intent);
	}
}
