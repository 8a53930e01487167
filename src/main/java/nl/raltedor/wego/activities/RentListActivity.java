/*
 * Lists the owner's bookings from getAvailabilityOwner, grouped under month-and-year header rows.
 * The list reloads on every onResume, on the refresh button, after a delete, and when the
 * read-only detail screen reports an update. Incidental bookings get a delete icon that asks for
 * confirmation, then cancels the booking in the background and reloads. Rows with a positive
 * booking ID are shown as driver rides with distance and duration. Other rows are shown as the
 * owner's own reservations with their schedule. One progress dialog is shared by loading and
 * deleting, and it is dismissed in onPause.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.views.CustomTextView;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.BookingStatus;
import nl.raltedor.wego.model.CalendarSchedule;
import nl.raltedor.wego.util.BookingSelector;
import nl.raltedor.wego.util.DateUtils;
import nl.raltedor.wego.util.StringUtils;
import nl.raltedor.wego.util.date.DateFormatter;

public class RentListActivity extends DeelautoActivity {

	/**
	 * Request code that lets onActivityResult recognise the detail screen's result.
	 */
	private static final int EDIT_BOOKING = 2327372;
	private static final String LOG_TAG = "RentListActivity";
	private TableLayout reservationsTable;
	private Activity currentActivity;
	private ProgressDialog progDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rent_list);

		currentActivity = this;

		tracker.trackPageView("/RentListActivity");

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
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissed so the spinner does not outlive the paused window; onResume reloads and shows
		// it again.
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the first start after onCreate and on every return to this screen, so the list
		// is always reloaded.
		refresh();
	}

	private void refresh() {
		// Set on each refresh because performDeleteBooking switches the shared dialog to the
		// removing message.
		progDialog.setMessage(getString(R.string.spinner_retreiving_rents));
		progDialog.show();
		DownloadReservationsTask task = new DownloadReservationsTask();
		task.execute();
	}

	private void fillReservationsTable(List<Booking> bookingList) {
		// Removes rows from the previous load so that a refresh replaces the table instead of
		// appending to it.
		reservationsTable.removeAllViewsInLayout();

		LayoutInflater inflater = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// -1 never equals a real month or year, so the first shown booking always gets a header.
		int previousMonth = -1;
		int previousYear = -1;

		// Taken once so every booking is compared against the same moment.
		Calendar now = GregorianCalendar.getInstance();

		int numberOfBookings = 0;

		for (int current = 0; current < bookingList.size(); current++) {

			final Booking booking = bookingList.get(current);

			// Skipped bookings are dropped before the header logic, so they neither open a month
			// group nor count toward numberOfBookings.
			if (booking.getCalendarSchedule() == CalendarSchedule.Incidentally
					&& booking.getActual().getEndDate().before(now)) {
				// don't show bookings that where set to incidentally and
				// that have been finished already
				continue;
			}

			Calendar startDate = booking.getActual().getStartDate();

			int month = startDate.get(Calendar.MONTH);
			int year = startDate.get(Calendar.YEAR);

			// A header is added only when month or year differs from the last shown row. The list
			// is not sorted here, so headers follow input order: bookings in March, April, March
			// produce three headers.
			if (month != previousMonth || year != previousYear) {
				View rowView = inflater.inflate(R.layout.group_bar, null);

				CustomTextView groupText = (CustomTextView) rowView
						.findViewById(R.id.textGroup);
				// Calendar.MONTH is zero-based, so 1 is added; a March start date gives MONTH 2,
				// which is passed on as 3.
				groupText.setText(new StringBuilder(String.valueOf(
						DateFormatter.convertIntToDutchMonth(month + 1)))
						.append(" ").append(year).toString());

				previousMonth = month;
				previousYear = year;

				reservationsTable.addView(rowView, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
			}

			View rowView = inflater.inflate(R.layout.booking_row, null);

			CustomTextView startEndTimeText = (CustomTextView) rowView
					.findViewById(R.id.bookingStartEndTime);
			startEndTimeText
					.setText(new StringBuilder(String.valueOf(
							DateFormatter.convertToString(booking.getActual()
									.getStartDate(), "dd MMM HH:mm")))
							.append(" - ")
							.append(DateFormatter.convertToString(booking
									.getActual().getEndDate(), "dd MMM HH:mm"))
							.toString());

			CustomTextView descriptionText = (CustomTextView) rowView
					.findViewById(R.id.carDescription);
			descriptionText.setText(StringUtils.getStatus(currentActivity,
					booking.getStatus()));

			// A positive booking ID is treated as a driver's ride; zero or less is treated as the
			// owner's own reservation.
			if (booking.getBookingId() > 0) {
				CustomTextView optionsText = (CustomTextView) rowView
						.findViewById(R.id.carOptions);
				// getOdoEnd() is divided by 1000f before formatting, so 12500 is shown as 12.5.
				optionsText.setText(String.format(
						getString(R.string.value_rent_distance),
						booking.getOdoEnd() / 1000f));

				CustomTextView locationText = (CustomTextView) rowView
						.findViewById(R.id.carLocation);
				// Duration in hours is minutesBetween over the registered period divided by 60f,
				// so 90 minutes gives 1.5. Without a registered period, 0 is shown.
				locationText.setText(String.format(
						getString(R.string.value_rent_duration),
						booking.getRegistered() != null ? DateUtils
								.minutesBetween(booking.getRegistered()
										.getStartDate(), booking.getRegistered()
										.getEndDate()) / 60f : 0f));
			} else {
				CustomTextView optionsText = (CustomTextView) rowView
						.findViewById(R.id.carOptions);
				optionsText.setText(getString(R.string.label_reserved_own_use));

				CustomTextView locationText = (CustomTextView) rowView
						.findViewById(R.id.carLocation);
				locationText.setText(StringUtils.getCalendarSchedule(
						currentActivity, booking.getCalendarSchedule()));
			}
			CustomTextView status = (CustomTextView) rowView
					.findViewById(R.id.bookingStatus);
			// Uses the same split as the ID check above; driver rows also get orange text.
			if (booking.getBookingId() <= 0) {
				status.setText(getString(R.string.label_owner));
			} else {
				status.setText(getString(R.string.label_driver));
				status.setTextColor(Color.parseColor("#ff8000"));
			}

			ImageView iv = (ImageView) rowView
					.findViewById(R.id.bookingImageChecked);
			// Incidental bookings get a clickable delete icon. For all others the same image only
			// marks finished bookings and is otherwise invisible.
			if (booking.getCalendarSchedule() == CalendarSchedule.Incidentally) {
				iv.setImageResource(R.drawable.delete_unselected);
				iv.setVisibility(View.VISIBLE);
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								currentActivity);
						builder.setMessage(
								getString(R.string.dialog_remove_booking))
								.setPositiveButton(
										getString(R.string.dialog_answer_yes),
										deleteDialogClickListener)
								.setNegativeButton(
										getString(R.string.dialog_answer_no),
										deleteDialogClickListener).show();
					}

					// Only the positive button deletes; the negative button just closes the
					// dialog.
					private DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// booking is the final per-row variable captured by the listener,
								// so each icon deletes its own booking.
								performDeleteBooking(booking);
								break;
							}
						}
					};

				});
			} else {
				iv.setVisibility(booking.getStatus() == BookingStatus.finished ? View.VISIBLE
						: View.INVISIBLE);
			}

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

			// Counts only rows actually added, so the no-rents toast also appears when every
			// booking was filtered out.
			numberOfBookings++;

		}

		if (numberOfBookings == 0) {
			Toast.makeText(getApplicationContext(),
					currentActivity.getString(R.string.message_no_rents_found),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void showBooking(Booking b) {

		// The full booking is handed to the detail screen through the BookingSelector singleton;
		// the bundle carries only its ID.
		BookingSelector.getInstance().setSelectedBooking(b);

		Bundle params = new Bundle();
		params.putInt("bookingId", b.getBookingId());

		Intent newIntent = new Intent(this, ReservationReadonlyActivity.class);
		newIntent.putExtras(params);
		startActivityForResult(newIntent, EDIT_BOOKING);
	}

	private void performDeleteBooking(Booking booking) {
		progDialog.setMessage(getString(R.string.spinner_removing_booking));
		progDialog.show();
		DeleteBookingTask task = new DeleteBookingTask();
		task.execute(booking);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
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
			// Runs on a worker thread; the list it returns goes to onPostExecute on the UI thread.
			return ((WeGoApplication) getApplicationContext())
					.getBmuService().getAvailabilityOwner();
		}

		@Override
		protected void onPostExecute(List<Booking> bookings) {
			fillReservationsTable(bookings);
			// The spinner is cancelled only after the table has been rebuilt.
			progDialog.cancel();
		}
	}

	private class DeleteBookingTask extends
			AsyncTask<Booking, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Booking... params) {
			return ((WeGoApplication) getApplicationContext())
					.getBmuService().cancelBooking(params[0]);
		}

		/**
		 * The Boolean result is not checked: success and failure both lead to a refresh, which
		 * also resets the dialog message.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// the list will be filled again anyway
			refresh();
		}
	}

}
