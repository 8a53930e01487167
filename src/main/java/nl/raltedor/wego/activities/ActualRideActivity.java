/*
 * Shows a ride in progress. It takes a booking id from the Intent extras and gets the booking,
 * either from BookingSelector or by a background fetch through the application's BMUService, then
 * fills the views in showBooking. The user can move the end time with a seek bar that is capped at
 * the next booking's start, save that change, cancel a booking that has not started, call support
 * or the next driver, and open the car, damage and fuel help screens. Each network call runs in an
 * AsyncTask whose onPostExecute closes the shared progress dialog and updates views on the main
 * thread.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.WeGoPreferences;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.BookingSelector;
import nl.raltedor.wego.util.DateUtils;
import nl.raltedor.wego.util.StringUtils;
import nl.raltedor.wego.util.date.DateFormatter;

public class ActualRideActivity extends DeelautoActivity {

	/**
	 * Also used to build the page name sent to the tracker.
	 */
	private static final String LOG_TAG = "ReservationReadonlyActivity";

	private ProgressDialog progDialog;
	/**
	 * Null until performGetBooking delivers it; showBooking and every click listener dereference
	 * it.
	 */
	private Booking booking;
	private Activity currentActivity;
	private TextView requestedEndTimeView;
	/**
	 * End time picked with the seek bar; it starts at the actual end and is written into the
	 * booking only when the update button is pressed.
	 */
	private Calendar requestedEndTime;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.actual_ride);

		currentActivity = this;

		tracker.trackPageView("/" + LOG_TAG);

		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		final Bundle b = getIntent().getExtras();
		// getInt returns 0 when the key is absent from the extras.
		int selectedBookingId = b.getInt(WeGoPreferences.PARAM_BOOKING_ID);

		// get booking
		performGetBooking(selectedBookingId);

		final Button buttonCallWego = (Button) findViewById(R.id.buttonCallWego);
		PackageManager packageManager = getPackageManager();
		// INVISIBLE rather than GONE, so on devices without telephony the call buttons keep their
		// space in the layout.
		buttonCallWego
				.setVisibility((packageManager
						.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) ? View.VISIBLE
						: View.INVISIBLE);

		if (buttonCallWego.isEnabled()) {
			buttonCallWego.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String uri = "tel:"
							+ getString(R.string.wego_phonenumber_support);
					// ACTION_CALL places the call directly instead of opening the dialer, which
					// requires the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				}
			});
		}

		final Button buttonCallNextDriver = (Button) findViewById(R.id.buttonCallNextDriver);
		buttonCallNextDriver
				.setVisibility((packageManager
						.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) ? View.VISIBLE
						: View.INVISIBLE);

		if (buttonCallNextDriver.isEnabled()) {
			buttonCallNextDriver.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The number is looked up off the main thread, and CallNextUserTask dials it
					// when the lookup returns.
					CallNextUserTask task = new CallNextUserTask();
					task.execute();

				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Closing the spinner on pause keeps a running task's dialog from staying attached once
		// the activity leaves the foreground.
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	private void showBooking() {

		final CarResource resource = (CarResource) booking.getResource();
		TimeFrame timeFrame = booking.getActual();

		TextView startDateTime = (TextView) findViewById(R.id.startDateTime);
		startDateTime.setText(DateFormatter.convertToString(
				timeFrame.getStartDate(),
				WeGoPreferences.DATE_TIME_FORMAT));

		TextView endDateTime = (TextView) findViewById(R.id.endDateTime);
		endDateTime.setText(DateFormatter.convertToString(
				timeFrame.getEndDate(), WeGoPreferences.DATE_TIME_FORMAT));

		final Button buttonCarDetails = (Button) findViewById(R.id.buttonCarDetails);
		buttonCarDetails.setText(resource.getBrand() + " ("
				+ resource.getLicensePlateNumber() + ")");
		buttonCarDetails.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				performShowResource(resource);
			}
		});

		final Button buttonCarLocation = (Button) findViewById(R.id.buttonCarLocation);
		buttonCarLocation.setText(resource.getLocationText());

		final Button buttonDeleteBooking = (Button) findViewById(R.id.buttonDeleteReservation);
		// Cancelling is offered only before the ride starts; the click handler checks again
		// because the booking may start while the screen stays open.
		buttonDeleteBooking.setEnabled(!booking.hasStarted());
		buttonDeleteBooking.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (!booking.hasStarted()) {
					performRemoveBooking();
				}
			}
		});

		final Button buttonUpdateBooking = (Button) findViewById(R.id.buttonUpdateReservation);

		// disable booking until the user start modifying the endtime.
		buttonUpdateBooking.setEnabled(false);

		buttonUpdateBooking.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Changes the Booking object in place before it is sent, so the displayed booking
				// already holds the new end time.
				booking.getActual().setEndDate(requestedEndTime);
				performUpdateBooking(booking);
			}
		});

		// set actual time
		Calendar currentTimeRoundedTo15Minutes = DateUtils
				.ceilTime(new GregorianCalendar());

		TextView actualTime = (TextView) findViewById(R.id.textViewActualTime);
		actualTime.setText(DateFormatter.convertToString(
				currentTimeRoundedTo15Minutes, "HH:mm"));

		// set start time Successorbooking
		TextView startTimeSuccesorBooking = (TextView) findViewById(R.id.textViewStartTimeSuccessor);
		startTimeSuccesorBooking.setText(DateFormatter.convertToString(
				booking.getStartSuccessorBooking().getStartDate(), "HH:mm"));

		// set actual end time
		requestedEndTimeView = (TextView) findViewById(R.id.textViewActualEndTime);
		// Shares the booking's own Calendar object, which is why the listener below clones the end
		// date before adding minutes to it.
		requestedEndTime = booking.getActual().getEndDate();
		requestedEndTimeView.setText(DateFormatter.convertToString(
				requestedEndTime, "HH:mm"));

		// init seekbar
		final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarEndTime);
		// Set before the listener is attached, and with the listener of an earlier call removed,
		// so this initial value fires no callback and the update button stays disabled.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setProgress(50);

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar,
					int progresValue, boolean fromUser) {

				// SeekBar's default maximum is 100, so each step is worth calculateUnit() minutes.
				// For example, with 200 minutes available the unit is 2.0, so progress 50 gives
				// 100 minutes, which rounds to 105.
				int minutes = roundToQuarterHour((int) (progresValue * calculateUnit()));

				Calendar requestedNewEndTime = new GregorianCalendar();

				// Before the planned end, the offset is counted from now; once the ride has run
				// over, it is counted from the planned end. The clone keeps the booking's own end
				// date from being changed.
				if (requestedNewEndTime.before(booking.getActual()
						.getEndDate())) {
					requestedNewEndTime.add(Calendar.MINUTE, minutes);
					requestedEndTime = DateUtils
							.ceilTime(requestedNewEndTime);

				} else {
					Calendar newEndTime = (Calendar) (booking.getActual()
							.getEndDate()).clone();
					newEndTime.add(Calendar.MINUTE, minutes);
					requestedEndTime = DateUtils.ceilTime(newEndTime);
				}

				// check if end does exceed the start of the Successor booking
				if (requestedEndTime
						.after(booking.getStartSuccessorBooking()
								.getStartDate())) {
					requestedEndTime = booking.getStartSuccessorBooking()
							.getStartDate();
				}

				requestedEndTimeView.setText(DateFormatter.convertToString(
						requestedEndTime, "HH:mm"));

				// Enables saving only when the rounded change is nonzero. For example, a 5-minute
				// difference rounds to 0 and keeps the button disabled, while 8 rounds to 15 and
				// enables it.
				int minutesExtended = roundToQuarterHour(DateUtils.minutesBetween(
						booking.getActual().getEndDate(), requestedEndTime));
				buttonUpdateBooking.setEnabled(minutesExtended != 0);
			}
		});

		// init damage button
		final Button buttonDamage = (Button) findViewById(R.id.buttonDamage);
		buttonDamage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				performShowDamage((CarResource) booking.getResource());
			}
		});

		// init fuel help button
		final Button buttonFuelHelp = (Button) findViewById(R.id.buttonFuelHelp);
		buttonFuelHelp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				performFuelHelp((CarResource) booking.getResource());
			}
		});
	}

	/**
	 * Spreads the minutes available for extending over 100 seek steps, measured from now, or from
	 * the planned end if that has passed, up to the next booking's start. For example, with 150
	 * minutes available each step is worth 1.5 minutes.
	 */
	private float calculateUnit() {

		int differenceInMinutes;

		Calendar currentTime = new GregorianCalendar();
		if (currentTime.before(booking.getActual().getEndDate())) {
			differenceInMinutes = DateUtils.minutesBetween(currentTime,
					booking.getStartSuccessorBooking().getStartDate());
		} else {
			differenceInMinutes = DateUtils.minutesBetween(
					booking.getActual().getEndDate(),
					booking.getStartSuccessorBooking().getStartDate());
		}

		// number of steps 100

		return (float) differenceInMinutes / 100;
	}

	private void performUpdateBooking(final Booking booking) {

		progDialog.setMessage(getString(R.string.spinner_update_booking));
		progDialog.show();

		UpdateBookingTask performTask = new UpdateBookingTask();
		performTask.execute(booking);
	}

	private void performShowResource(CarResource resource) {
		Bundle b = new Bundle();
		b.putInt(WeGoPreferences.PARAM_RESOURCE_ID, resource.getId());

		Intent newIntent = new Intent(this, CarResourceActivity.class);
		newIntent.putExtras(b);

		startActivity(newIntent);
	}

	private void performShowDamage(CarResource resource) {
		Bundle b = new Bundle();
		b.putInt(WeGoPreferences.PARAM_RESOURCE_ID, resource.getId());

		Intent newIntent = new Intent(this, DamageActivity.class);
		newIntent.putExtras(b);

		startActivity(newIntent);
	}

	private void performFuelHelp(CarResource resource) {
		Bundle b = new Bundle();
		b.putInt(WeGoPreferences.PARAM_RESOURCE_ID, resource.getId());

		Intent newIntent = new Intent(this, FuelHelpActivity.class);
		newIntent.putExtras(b);

		startActivity(newIntent);
	}

	private void performRemoveBooking() {

		progDialog.setMessage(getString(R.string.spinner_removing_booking));
		progDialog.show();

		RemoveBookingTask performTask = new RemoveBookingTask();
		performTask.execute(booking);
	}

	private void performGetBooking(int selectedBookingId) {

		// reuse selected booking in the BookingSelector service when possible
		if (BookingSelector.getInstance().isEqualsTo(selectedBookingId)) {
			booking = BookingSelector.getInstance().getSelectedBooking();
			showBooking();
		} else {
			// Not cached, so the booking is fetched in the background and showBooking runs when
			// the task finishes.
			progDialog.setMessage(getString(R.string.spinner_retreiving_booking));
			progDialog.show();

			GetBookingTask performTask = new GetBookingTask();
			performTask.execute(selectedBookingId);
		}
	}

	private class RemoveBookingTask extends AsyncTask<Booking, Void, Boolean> {

		/**
		 * Closes the screen whatever the cancel result was.
		 */
		protected void onPostExecute(final Boolean result) {

			progDialog.cancel();

			// TODO: report problems during cancel command

			currentActivity.finish();
		}

		@Override
		protected Boolean doInBackground(Booking... params) {

			WeGoApplication application = ((WeGoApplication) getApplicationContext());

			// cancel current booking
			return application.getBmuService().cancelBooking(params[0]);
		}
	}

	private class CallNextUserTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(final String... args) {
			WeGoApplication application = ((WeGoApplication) getApplicationContext());

			return application.getBmuService().getPhoneNumberNextDriver();
		}

		@Override
		protected void onPostExecute(String toDial) {
			progDialog.cancel();
			if (StringUtils.hasText(toDial)) {
				String uri = "tel:" + toDial;
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}

		}

	}

	private class UpdateBookingTask extends AsyncTask<Booking, Integer, Boolean> {

		protected void onPostExecute(final Boolean result) {
			progDialog.cancel();

			// On success, showBooking rebuilds the views and listeners from the updated booking,
			// which also resets the seek bar to its midpoint.
			if (result) {
				showBooking();

				// send confirmation
				Toast.makeText(
						getApplicationContext(),
						currentActivity
								.getString(R.string.message_booking_updated_succesfully),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Boolean doInBackground(final Booking... bookings) {

			WeGoApplication application = ((WeGoApplication) getApplicationContext());
			return application.getBmuService().alterBooking(bookings[0]);
		}
	}

	private class GetBookingTask extends AsyncTask<Integer, Integer, Booking> {

		protected void onPostExecute(final Booking result) {

			// The booking must be set before showBooking, which reads it straight away.
			booking = result;
			progDialog.cancel();
			showBooking();
		}

		@Override
		protected Booking doInBackground(final Integer... bookingId) {

			WeGoApplication application = ((WeGoApplication) getApplicationContext());

			return application.getBmuService().getBooking(bookingId[0]);
		}
	}

	/**
	 * Rounds to the nearest multiple of 15: remainders 0 to 7 round down and 8 to 14 round up, so
	 * 22 gives 15 and 23 gives 30. For negative input, Java's % keeps the sign, so the remainder
	 * is always below 8 and the result moves toward zero; for example, -20 gives -15.
	 */
	private int roundToQuarterHour(int i) {
		int rest = i % 15;
		return (rest < 8) ? i - rest : i + 15 - rest;
	}

}
