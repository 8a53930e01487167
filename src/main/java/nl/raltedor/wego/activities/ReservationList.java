/*
 * Lists the user's future bookings from getFutureBookings, grouped under month-and-year header
 * rows. The list loads in onCreate, on the refresh button, and when the read-only detail screen
 * reports an update. Each row shows the car resource's location, model, seats and options, plus
 * the booking status and start and end times. Tapping a row opens ReservationReadonlyActivity.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.BookingStatus;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.util.BookingSelector;
import nl.raltedor.wego.util.date.DateFormatter;

public class ReservationList extends DeelautoActivity {

	/**
	 * Request code that lets onActivityResult recognise the detail screen's result.
	 */
	private static final int EDIT_BOOKING = 2327372;
	private static final String LOG_TAG = "ReservationList";
	private TableLayout reservationsTable;
	private Activity currentActivity;
	private ProgressDialog progDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reservation_list);

		currentActivity = this;

		tracker.trackPageView("/ReservationList");

		reservationsTable = (TableLayout) findViewById(R.id.reservations_table);

		Button refresh = (Button) findViewById(R.id.buttonRefresh);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				refresh();
			}
		});

		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Set once, since nothing else on this screen changes the dialog's message.
		progDialog.setMessage(getString(R.string.spinner_retreiving_bookings));

		// Loads in onCreate only, not in onResume, so returning to the screen keeps the old list
		// unless a refresh is triggered.
		refresh();
	}

	private void refresh() {
		progDialog.show();
		DownloadReservationsTask task = new DownloadReservationsTask();
		task.execute();
	}

	private void fillReservationsTable(List<Booking> bookingList) {
		reservationsTable.removeAllViewsInLayout();

		LayoutInflater inflater = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// -1 never equals a real month or year, so the first shown booking always opens a header.
		int previousMonth = -1;
		int previousYear = -1;

		int numberOfBookings = 0;

		for (int current = 0; current < bookingList.size(); current++) {

			final Booking booking = bookingList.get(current);

			// Actual rides are skipped unless their status is blocked. An actual ride that is
			// accepted is hidden, a blocked one is shown, and a booking that is not a ride is
			// always shown.
			if (booking.isActualRide()
					&& !booking.getStatus().equals(BookingStatus.blocked)) {
				continue;
			}

			Calendar startDate = booking.getActual().getStartDate();

			int month = startDate.get(Calendar.MONTH);
			int year = startDate.get(Calendar.YEAR);

			// Headers follow input order, since the list is not sorted here; a change of month or
			// year starts a new group.
			if (month != previousMonth || year != previousYear) {
				View rowView = inflater.inflate(R.layout.group_bar, null);

				TextView groupText = (TextView) rowView
						.findViewById(R.id.textGroup);
				// Calendar.MONTH is zero-based, so 1 is added before the month is turned into a
				// name.
				groupText.setText(new StringBuilder(String.valueOf(
						DateFormatter.convertIntToDutchMonth(month + 1)))
						.append(" ").append(year).toString());

				previousMonth = month;
				previousYear = year;

				reservationsTable.addView(rowView, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
			}

			// Every listed booking's resource must be a CarResource, or this cast throws
			// ClassCastException.
			CarResource resource = (CarResource) booking.getResource();

			View rowView = inflater.inflate(R.layout.booking_row, null);

			TextView locationText = (TextView) rowView
					.findViewById(R.id.carLocation);
			locationText.setText(resource.getLocationText());

			TextView descriptionText = (TextView) rowView
					.findViewById(R.id.carDescription);
			// The resource string is a format pattern filled with the model and the number of
			// seats.
			descriptionText.setText(String.format(
					getString(R.string.value_car_description),
					resource.getModel(), resource.getNumberOfSeats()));

			TextView optionsText = (TextView) rowView
					.findViewById(R.id.carOptions);
			optionsText.setText(resource.getOptions());

			TextView statusText = (TextView) rowView
					.findViewById(R.id.bookingStatus);
			// The label is the status's toString() value as it stands, without a lookup in the
			// resources.
			statusText.setText(booking.getStatus().toString());
			// Any status other than accepted is shown in orange.
			if (booking.getStatus() != BookingStatus.accepted) {
				statusText.setTextColor(Color.parseColor("#ff8000"));
			}

			TextView startEndTimeText = (TextView) rowView
					.findViewById(R.id.bookingStartEndTime);
			startEndTimeText
					.setText(new StringBuilder(String.valueOf(
							DateFormatter.convertToString(booking.getActual()
									.getStartDate(), "dd MMM HH:mm")))
							.append(" - ")
							.append(DateFormatter.convertToString(booking
									.getActual().getEndDate(), "dd MMM HH:mm"))
							.toString());

			// the check image is visible when the booking is "accepted"
			ImageView iv = (ImageView) rowView
					.findViewById(R.id.bookingImageChecked);
			iv.setVisibility(booking.getStatus() == BookingStatus.accepted ? View.VISIBLE
					: View.INVISIBLE);

			rowView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Log.d(LOG_TAG, "Clicked on " + booking.getBookingId());
					showBooking(booking);
				}
			});

			reservationsTable.addView(rowView, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
			View orangeLine = inflater.inflate(R.layout.orange_line, null);
			reservationsTable.addView(orangeLine, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT));

			numberOfBookings++;

		}

		// Zero when the service returned an empty list or every booking was filtered out.
		if (numberOfBookings == 0) {
			Toast.makeText(getApplicationContext(),
					currentActivity.getString(R.string.message_no_booking_found),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void showBooking(Booking b) {

		// The full booking is handed over through the BookingSelector singleton; only its ID goes
		// into the extras.
		BookingSelector.getInstance().setSelectedBooking(b);

		Bundle params = new Bundle();
		params.putInt("bookingId", b.getBookingId());

		Intent newIntent = new Intent(this, ReservationReadonlyActivity.class);
		newIntent.putExtras(params);
		startActivityForResult(newIntent, EDIT_BOOKING);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EDIT_BOOKING) {
			if (resultCode == RESULT_OK) {
				// Reloads only when the detail screen returned RESULT_OK with isUpdated set to
				// true.
				if (data.getBooleanExtra("isUpdated", false)) {
					refresh();
				}
			}
		}
	}
	
	private class DownloadReservationsTask extends
			AsyncTask<Object, Integer, List<Booking>> {
		@Override
		protected List<Booking> doInBackground(Object... params) {
			// Runs on a worker thread; its result is passed to onPostExecute on the UI thread.
			return ((WeGoApplication) getApplicationContext())
					.getBmuService().getFutureBookings();
		}

		@Override
		protected void onPostExecute(List<Booking> bookings) {
			fillReservationsTable(bookings);
			// The spinner is cancelled only after the table has been rebuilt.
			progDialog.cancel();
		}
	}

}
