/*
 * Shows the fuel type and fuel card code of a car and keeps an odometer reading that is saved to
 * preferences as it is typed. The caller must pass the car's id as the "resourceId" extra. If that
 * id matches the selected booking's car, that car is used at once; otherwise GetResourceTask
 * fetches it behind a spinner and fills in the details when it returns. A button opens the
 * gas-station map.
 */
package nl.raltedor.wego.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.util.BookingSelector;

public class FuelHelpActivity extends DeelautoActivity {

	private static final String LOG_TAG = "FuelHelpActivity";
	/**
	 * Spinner shown only while GetResourceTask is fetching the car.
	 */
	private ProgressDialog progDialog;
	private EditText odoText;
	private CarResource carResource;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.fuel_help);
		prefs = getSharedPreferences("preferences", MODE_PRIVATE);

		tracker.trackPageView("/FuelHelpActivity");

		progDialog = new ProgressDialog(FuelHelpActivity.this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		Bundle extras = getIntent().getExtras();
		int resourceId = extras.getInt("resourceId");

		performGetResource(resourceId);

		odoText = (EditText) findViewById(R.id.editCarOdo);
		// Starts from the last saved reading, or "000000" the first time.
		odoText.setText(prefs.getString("paramCarOdo", "000000"));

		odoText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Commits on every edit, so the saved reading always matches the field, even after a
			// partial edit.
			public void afterTextChanged(Editable s) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("paramCarOdo", odoText.getText().toString());
				editor.commit();
			}
		});

		Button buttonGazStations = (Button) findViewById(R.id.buttonFuelStations);
		buttonGazStations.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "gs stations clicked");
				performShowGazStations();

			}
		});

	}

	private void performShowGazStations() {
		Intent intent = new Intent(this, GazStationsAvitivity.class);
		startActivity(intent);
	}

	private void performGetResource(int resourceId) {

		// Reuses the already loaded car only when the selected booking exists and its car has the
		// same id; otherwise it goes to the service.
		if (BookingSelector.getInstance().getSelectedBooking() != null
				&& BookingSelector.getInstance().getSelectedBooking()
						.getResource().getId() == resourceId) {
			carResource = (CarResource) BookingSelector.getInstance()
					.getSelectedBooking().getResource();
			showTankDetails(carResource);

		} else {
			progDialog.setMessage(getString(R.string.spinner_retreiving_resource));
			progDialog.show();
			GetResourceTask task = new GetResourceTask();
			task.execute(resourceId);
		}
	}

	/**
	 * Both fields are read from the car as given, with no formatting.
	 */
	private void showTankDetails(CarResource resource) {

		TextView fuelTypeView = (TextView) findViewById(R.id.textViewFuelType);
		fuelTypeView.setText(resource.getFuel());

		TextView cardCodeView = (TextView) findViewById(R.id.textViewFuelCardCode);
		cardCodeView.setText(resource.getFuelCardCode());

	}

	private class GetResourceTask extends
			AsyncTask<Integer, Integer, CarResource> {

		@Override
		protected CarResource doInBackground(Integer... params) {
			return (CarResource) ((WeGoApplication) getApplicationContext())
					.getBmuService().getResource(params[0]);
		}

		/**
		 * Stores the fetched car, closes the spinner and then shows its tank details on the UI
		 * thread.
		 */
		@Override
		protected void onPostExecute(CarResource result) {
			carResource = result;
			progDialog.cancel();
			showTankDetails(carResource);
		}
	}

}
