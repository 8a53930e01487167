/*
 * Shows the details of one car, taken from the selected booking or the pending booking request
 * when either holds the requested resourceId, and fetched from the service otherwise. A label
 * opens the gas stations screen, a button opens the car's calendar, and the reserve menu item puts
 * the car into the shared BookingRequestBuilder and opens CreateReservation. showResource fills
 * the labels and picture gallery, or shows a not-found message and closes the activity when no car
 * is available.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.GregorianCalendar;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.views.GalleryView;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.AlertDialogManager;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.BookingSelector;
import nl.raltedor.wego.util.DateUtils;
import nl.raltedor.wego.util.IntentUtil;

public class CarResourceActivity extends DeelautoActivity {

	/**
	 * Null until loaded; the calendar button and the reserve item use whatever value it holds when
	 * tapped.
	 */
	private CarResource carResource;
	private ProgressDialog progDialog;
	private Activity currentActivity;

	private static final String LOG_TAG = "CarResourceActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.car_resource);
		currentActivity = this;

		tracker.trackPageView("/CarResourceActivity");

		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// The resourceId extra is required and selects the car to show.
		int resourceId = getIntent().getExtras().getInt("resourceId");

		TextView gasStations = (TextView) findViewById(R.id.labelGasStations);
		gasStations.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newIntent = new Intent(currentActivity,
						GazStationsAvitivity.class);
				startActivity(newIntent);
			}
		});

		// only reload carResource if it is not already known locally.
		if (BookingSelector.getInstance().getSelectedBooking() != null
				&& resourceId == BookingSelector.getInstance()
						.getSelectedBooking().getResourceId()) {

			// The booking is matched on its resource id, and its resource object is then used as
			// the car.
			carResource = (CarResource) BookingSelector.getInstance()
					.getSelectedBooking().getResource();
			showResource();
		} else if (BookingRequestBuilder.getInstance().getBookingRequest() != null
				&& BookingRequestBuilder.getInstance().getBookingRequest()
						.getResource() != null
				&& BookingRequestBuilder.getInstance().getBookingRequest()
						.getResource().getId() == resourceId) {
			// The request's own car is reused when it has the same id, avoiding a network fetch.
			carResource = (CarResource) BookingRequestBuilder.getInstance()
					.getBookingRequest().getResource();
			showResource();
		} else {
			// Neither shared object has this car, so it is fetched and shown when the task
			// completes.
			performGetResource(resourceId);
		}

		Button carCalendarButton = (Button) findViewById(R.id.buttonCarCalendar);
		carCalendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If tapped while the fetch is still running, carResource is still null here.
				IntentUtil.performShowCarCalendar(currentActivity, carResource);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	private void performGetResource(int resourceId) {
		progDialog.setMessage(getString(R.string.spinner_retreiving_resource));
		progDialog.show();

		GetResourceTask task = new GetResourceTask();
		task.execute(new Integer[] { resourceId });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		if (item.getItemId() == R.id.menuItemReserve) {
			// The car is stored in the shared builder singleton, replacing any earlier resource,
			// while an already chosen time frame is kept.
			BookingRequestBuilder.getInstance().setResource(carResource);
			// Without a time frame the request starts now, rounded up as NewReservation does.
			if (BookingRequestBuilder.getInstance().getBookingRequest().getTimeFrame() == null) {
				BookingRequestBuilder.getInstance().setTimeFrame(new TimeFrame(DateUtils.ceilTime(new GregorianCalendar())));
			}
			Intent newIntent = new Intent(this, CreateReservation.class);
			startActivity(newIntent);
			retval = true;
		} else {
			// Items other than reserve are left to the base class.
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu comes from the reserve_menu resource; returning true makes it shown.
		inflater.inflate(R.menu.reserve_menu, menu);
		return true;
	}

	private class GetResourceTask extends
			AsyncTask<Integer, Integer, CarResource> {
		@Override
		protected CarResource doInBackground(final Integer... params) {
			// Runs off the UI thread; the result is delivered to onPostExecute on the UI thread.
			return (CarResource) ((WeGoApplication) getApplicationContext())
					.getBmuService().getResource(params[0]);
		}

		@Override
		protected void onPostExecute(CarResource result) {
			carResource = result;
			// The spinner is closed before showResource, so it is gone before the not-found alert
			// or finish.
			progDialog.cancel();
			showResource();
		}
	}

	private void showResource() {
		// A null car, for example when the fetch finds nothing, shows a message and closes the
		// activity.
		if (carResource == null) {
			AlertDialogManager.displayMessage(this,
					getString(R.string.message_car_not_found));
			finish();
		} else {
			TextView label = (TextView) findViewById(R.id.labelCarAlias);
			label.setText(carResource.getAlias());

			label = (TextView) findViewById(R.id.labelCarModelType);
			label.setText(carResource.getModel());

			label = (TextView) findViewById(R.id.labelCarRegistrationNumber);
			label.setText(carResource.getLicensePlateNumber());

			label = (TextView) findViewById(R.id.labelNrOfSeats);
			// Prefixing with an empty string turns the seat count into text; setText with a plain
			// int would treat it as a string resource id.
			label.setText("" + carResource.getNumberOfSeats());

			label = (TextView) findViewById(R.id.labelCarOptions);
			label.setText(carResource.getOptions());

			label = (TextView) findViewById(R.id.labelCarLocation);
			label.setText(carResource.getLocationText());

			label = (TextView) findViewById(R.id.labelCarFuelType);
			label.setText(carResource.getFuel());

			label = (TextView) findViewById(R.id.labelCarFualCardCode);
			label.setText(carResource.getFuelCardCode());

			label = (TextView) findViewById(R.id.labelCarNotes);
			label.setText(carResource.getNotes());

			label = (TextView) findViewById(R.id.labelCarOptions);
			label.setText(carResource.getOptions());

			label = (TextView) findViewById(R.id.labelCarKilometerRate);
			// Every rate is formatted with the same currency_value format string.
			label.setText(String.format(getString(R.string.currency_value),
					carResource.getKilometerRate()));

			label = (TextView) findViewById(R.id.labelCarHourRate);
			label.setText(String.format(getString(R.string.currency_value),
					carResource.getHourRate()));

			label = (TextView) findViewById(R.id.labelCarCostsPerDay);
			label.setText(String.format(getString(R.string.currency_value),
					carResource.getRatePerDay()));

			label = (TextView) findViewById(R.id.labelCarCostsPerWeek);
			label.setText(String.format(getString(R.string.currency_value),
					carResource.getRatePerWeek()));

			label = (TextView) findViewById(R.id.labelCarCostsPerWeekend);
			label.setText(String.format(getString(R.string.currency_value),
					carResource.getRatePerWeekend()));

			GalleryView galleryView = (GalleryView) findViewById(R.id.home_etelage);
			// The gallery is given the car's picture list to display.
			galleryView.setPictureList(carResource.getPictures());
		}
	}
}
