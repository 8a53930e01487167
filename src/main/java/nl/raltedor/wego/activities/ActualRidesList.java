/*
 * Lists the bookings that are currently actual rides as a table of tappable rows, reloading them
 * from the service each time the activity resumes or the refresh button is tapped. A background
 * task fetches the future bookings, and its completion on the UI thread rebuilds the table and
 * closes the spinner. Tapping a row, or finding exactly one actual ride on the first load, stores
 * that booking in the shared BookingSelector and opens ActualRideActivity with its id. The
 * progress dialog is created in onCreate, so it already exists when onResume first calls refresh.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.util.BookingSelector;

public class ActualRidesList extends DeelautoActivity {

	private static final String LOG_TAG = "ActualRidesList";

	private TableLayout reservationsTable;

	private ProgressDialog progDialog;

	private Activity currentActivity;

	// Set once a single ride was opened by itself, so coming back to the list does not open it again.
	private boolean singleRideShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reservation_list);
		this.currentActivity = this;

		tracker.trackPageView("/ActualRidesList");

		reservationsTable = (TableLayout) findViewById(R.id.reservations_table);

		Button refresh = (Button) findViewById(R.id.buttonRefresh);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				refresh();
			}
		});
		
		// One dialog is reused for every load: refresh shows it, the task's completion cancels it
		// and onPause dismisses it.
		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getString(R.string.spinner_retreiving_actual_rides));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// onResume follows onCreate on first start and runs again whenever the user comes back,
		// for example from ActualRideActivity, so the list is reloaded each time.
		refresh();
	}

	private void refresh() {
		progDialog.show();
		// An AsyncTask instance can be executed only once, so each refresh builds a new task; two
		// quick taps run two tasks that each rebuild the table.
		DownloadReservationsTask task = new DownloadReservationsTask();
		task.execute();		
	}

	private void fillReservationsTable(List<Booking> bookingList) {

		reservationsTable.removeAllViews();
		// The pixel size of one density-independent pixel, cast to int; at density 2.0 it is 2, so
		// the columns below become 100 and 300 pixels wide.
		final int dip = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
						.getDisplayMetrics());

		int numberOfActualRides = 0;
		final List<Booking> actualRides = new ArrayList<Booking>();

		for (int current = 0; current < bookingList.size(); current++) {
			// The booking is final so the row's click listener can capture it.
			final Booking booking = bookingList.get(current);
			if (booking.isActualRide()) {
				// The cast requires every actual ride's resource to be a CarResource, otherwise a
				// ClassCastException is thrown.
				CarResource resource = (CarResource) booking.getResource();
				TableRow row = new TableRow(this);
				row.setBackgroundResource(android.R.drawable.list_selector_background);

				TextView t1 = new TextView(this);
				t1.setText(booking.getActual().toString());
				t1.setTypeface(null, Typeface.BOLD);
				t1.setTextSize(11);
				t1.setWidth(50 * dip);
				t1.setPadding(20 * dip, 0, 0, 0);

				TextView t2 = new TextView(this);
				t2.setText(resource.getAlias() + " " + booking.getStatus());
				t2.setTypeface(null, Typeface.BOLD);
				t2.setTextSize(11);
				t2.setWidth(150 * dip);

				row.addView(t1);
				row.addView(t2);

				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						Log.d(LOG_TAG, "Clicked on " + booking.getBookingId());
						showBooking(booking);
					}
				});

				reservationsTable.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				// Matching bookings are kept in order so the single-ride case below can open the
				// only one.
				actualRides.add(booking);
				numberOfActualRides++;
			}
		}
		// No matching rows gives a toast; exactly one opens that ride straight away instead of
		// waiting for a tap, the first time only.
		if (numberOfActualRides == 0) {
			Toast.makeText(getApplicationContext(),
					currentActivity.getString(R.string.message_no_actual_ride_found), Toast.LENGTH_SHORT)
					.show();
		} else if (numberOfActualRides == 1 && !singleRideShown) {
			singleRideShown = true;
			showBooking(actualRides.get(0));
		}
	}

	private void showBooking(Booking b) {
		// The booking is put in the shared selector before the activity starts, and its id also
		// travels as the "bookingId" extra.
		BookingSelector.getInstance().setSelectedBooking(b);
		Bundle params = new Bundle();
		params.putInt("bookingId", b.getBookingId());
		Intent newIntent = new Intent(this, ActualRideActivity.class);
		newIntent.putExtras(params);
		startActivity(newIntent);
	}

	private class DownloadReservationsTask extends AsyncTask<Object, Integer, List<Booking>> {
		@Override
		protected List<Booking> doInBackground(final Object... params) {
			// Runs off the UI thread; the returned list is handed to onPostExecute on the UI
			// thread.
			return ((WeGoApplication) getApplicationContext()).getBmuService()
					.getFutureBookings();
		}

		@Override
		protected void onPostExecute(List<Booking> bookings) {
			fillReservationsTable(bookings);
			// The spinner closes only after the table is rebuilt.
			progDialog.cancel();
		}
	}

}
