/*
 * Shows one booking read-only and lets the user open its car, edit it or cancel it. onCreate reads
 * the "bookingId" extra and either takes the booking BookingSelector already holds or fetches it
 * on a background task behind a spinner. Once the booking field is set, showBooking fills the
 * views and the options menu is rebuilt for the booking's status. Removal goes through a yes/no
 * dialog and a background cancel call, then the screen finishes with RESULT_OK. The booking field
 * is shared by the menu, the click handlers and both tasks.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.BookingStatus;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.BookingSelector;
import nl.raltedor.wego.util.ImageDownloader;
import nl.raltedor.wego.util.date.DateFormatter;

public class ReservationReadonlyActivity extends DeelautoActivity {

	private static final String LOG_TAG = "ReservationReadonlyActivity";

	/**
	 * Held so the inner task classes can set the result on this activity and finish it.
	 */
	private Activity currentActivity;
	/**
	 * One spinner serves both fetching and removing; its message is set before each show.
	 */
	private ProgressDialog progDialog;
	private ImageDownloader imageDownloader;
	/**
	 * Null until performGetBooking has found or fetched it; showBooking, the menu and the edit,
	 * remove and show-car actions all read it.
	 */
	private Booking booking;
	/**
	 * Used for both dialog buttons; only the positive (yes) button starts the removal, and any
	 * other button just lets the dialog close.
	 */
	private DialogInterface.OnClickListener deleteDialogClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reservation_readonly);

		currentActivity = this;
		tracker.trackPageView("/ReservationReadonlyActivity");

		progDialog = new ProgressDialog(this);
		progDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		imageDownloader = ((WeGoApplication) getApplicationContext())
				.getImageDownloader();

		// The intent must carry extras; if the "bookingId" key is absent, getInt returns its
		// default of 0.
		int bookingId = getIntent().getExtras().getInt("bookingId");
		// When the booking is already cached, showBooking runs right here, before onCreate
		// returns.
		performGetBooking(bookingId);

		deleteDialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					performRemoveBooking();
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the spinner from staying on screen after the activity is paused.
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval;
		// Remove only asks for confirmation; the cancel itself starts from
		// deleteDialogClickListener.
		if (item.getItemId() == R.id.menuItemRemove) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.dialog_remove_booking))
					.setPositiveButton(getString(R.string.dialog_answer_yes),
							deleteDialogClickListener)
					.setNegativeButton(getString(R.string.dialog_answer_no),
							deleteDialogClickListener).show();
			retval = true;
		} else if (item.getItemId() == R.id.menuItemEdit) {
			// The edit screen is started with no extras.
			performEditBooking();
			retval = true;
		} else {
			// Items this screen doesn't handle, such as those from home_menu, go to the base
			// class.
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// Edit and remove are offered only for requested, accepted or blocked bookings; every
		// other status, and a booking still being fetched, gets the plain home menu.
		if(booking != null && (booking.getStatus() == BookingStatus.requested
				|| booking.getStatus() == BookingStatus.accepted
				|| booking.getStatus() == BookingStatus.blocked))
		{
			inflater.inflate(R.menu.edit_menu, menu);
		} else {
			inflater.inflate(R.menu.home_menu, menu);
		}
		return true;
	}

	private void showBooking() {

		// The booking's resource is cast to CarResource; any other resource type throws
		// ClassCastException here.
		final CarResource resource = (CarResource) booking.getResource();
		TimeFrame timeFrame = booking.getActual();

		ImageButton carImageView = (ImageButton) findViewById(R.id.imageCar);
		// The car picture is loaded into the button by the application-wide downloader.
		imageDownloader.download(resource.getPrimaryPicture(), carImageView);
		carImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performShowResource();
			}
		});

		TextView aliasLabel = (TextView) findViewById(R.id.labelCarAlias);
		aliasLabel.setText(resource.getAlias());

		TextView nrOfSeatsLabel = (TextView) findViewById(R.id.labelNrOfSeats);
		nrOfSeatsLabel.setText("Zitplaatsen " + resource.getNumberOfSeats());

		TextView carOptionsLabel = (TextView) findViewById(R.id.labelCarOptions);
		carOptionsLabel.setText(resource.getOptions());

		TextView carLocationLabel = (TextView) findViewById(R.id.labelCarLocation);
		carLocationLabel.setText(resource.getLocationText());

		TextView startTimeLabel = (TextView) findViewById(R.id.labelStartTime);
		// Both times use the same day-month-year pattern with a 24-hour clock, taken from the
		// booking's actual time frame.
		startTimeLabel.setText(DateFormatter.convertToString(
				timeFrame.getStartDate(), "dd-MM-yyyy HH:mm"));

		TextView endTimeLabel = (TextView) findViewById(R.id.labelEndTime);
		endTimeLabel.setText(DateFormatter.convertToString(
				timeFrame.getEndDate(), "dd-MM-yyyy HH:mm"));

	}

	private void performGetBooking(int bookingId) {

		// A matching id reuses the selected booking with no network call and no spinner; any other
		// id is fetched in the background and shown in onPostExecute.
		if (BookingSelector.getInstance().isEqualsTo(bookingId)) {
			booking = BookingSelector.getInstance().getSelectedBooking();
			showBooking();
		} else {
			progDialog.setMessage(getString(R.string.spinner_retreiving_booking));
			progDialog.show();

			GetBookingTask task = new GetBookingTask();
			task.execute(new Integer[] { bookingId });
		}
	}

	private void performRemoveBooking() {
		progDialog.setMessage(getString(R.string.spinner_removing_booking));
		progDialog.show();

		RemoveBookingTask task = new RemoveBookingTask();
		// Sends the current booking field; the menu offers remove only once that field is set and
		// the booking is requested, accepted or blocked.
		task.execute(new Booking[] { booking });
	}

	private void performShowResource() {
		Bundle params = new Bundle();
		// Only the resource id is passed to the car screen.
		params.putInt("resourceId", booking.getResourceId());

		Intent newIntent = new Intent(this, CarResourceActivity.class);
		newIntent.putExtras(params);
		startActivity(newIntent);
	}

	private void performEditBooking() {
		Intent newIntent = new Intent(this, EditReservationActivity.class);
		startActivity(newIntent);
	}

	private class GetBookingTask extends AsyncTask<Integer, Integer, Booking> {

		@Override
		protected Booking doInBackground(Integer... params) {
			// Runs off the UI thread; the booking id is params[0].
			return ((WeGoApplication) getApplicationContext()).getBmuService()
					.getBooking(params[0]);
		}

		@Override
		protected void onPostExecute(Booking result) {
			// Assigned before showBooking and invalidateOptionsMenu, because both read this field.
			booking = result;
			progDialog.cancel();
			showBooking();
			// The menu is built again for the fetched booking.
			invalidateOptionsMenu();
		}
	}

	private class RemoveBookingTask extends AsyncTask<Booking, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Booking... params) {
			return ((WeGoApplication) getApplicationContext()).getBmuService()
					.cancelBooking(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The spinner is closed before the result is set.
			progDialog.cancel();

			Intent resultData = new Intent();
			// The caller receives RESULT_OK with isUpdated set to true, and then this screen
			// closes.
			resultData.putExtra("isUpdated", true);
			currentActivity.setResult(Activity.RESULT_OK, resultData);
			currentActivity.finish();
		}
	}
}
