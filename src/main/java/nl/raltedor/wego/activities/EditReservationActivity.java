/*
 * Lets the user change the times of the selected booking, mark its car as a favourite and submit
 * the change. The booking comes from BookingSelector, and its actual time frame is passed to the
 * parent start/end-time screen, which edits it in place. A snapshot of the original times is kept
 * so that updateBooking can check the edit before an UpdateTask sends it in the background. The
 * spinner is created in onCreate and is shown, cancelled or dismissed by updateBooking, the task
 * and onPause.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.BookingStatus;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.persistency.DeelautoPersistencyManager;
import nl.raltedor.wego.util.BookingSelector;
import nl.raltedor.wego.util.ImageDownloader;
import nl.raltedor.wego.util.PreferencesUtil;

public class EditReservationActivity extends StartEndTimeActivity {

	private static final String LOG_TAG = "EditReservationActivity";

	/**
	 * Booking being edited; its actual frame is changed directly by the parent screen and is what
	 * gets submitted.
	 */
	private Booking booking;

	private Activity currentActivity;

	private ProgressDialog progDialog;

	private SharedPreferences prefs;

	private ImageDownloader imageDownloader;

	private DeelautoPersistencyManager persistencyManager;
	
	/**
	 * Times before any edit, used to reject and undo edits that updateBooking does not allow.
	 */
	private TimeFrame originalFrame;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The booking must be selected before this screen starts, because every later step in
		// onCreate dereferences it.
		booking = BookingSelector.getInstance().getSelectedBooking();
		setContentView(R.layout.edit_reservation);
		prefs = getSharedPreferences("preferences", MODE_PRIVATE);

		// Hands the parent the booking's own actual frame, so edits made there show up in
		// booking.getActual() here.
		super.onCreate(savedInstanceState, booking.getActual());

		currentActivity = this;

		tracker.trackPageView("/EditReservationActivity");

		persistencyManager = DeelautoPersistencyManager
				.getInstance(EditReservationActivity.this);

		imageDownloader = ((WeGoApplication) getApplicationContext())
				.getImageDownloader();

		final CarResource resource = (CarResource) booking.getResource();
		
		originalFrame = new TimeFrame(booking.getActual().getStartDate());
		// The end date is cloned so that later edits to the actual end do not move the snapshot.
		originalFrame.setEndDate((Calendar) booking.getActual().getEndDate().clone());

		ImageView iv = (ImageView) findViewById(R.id.imageCar);
		imageDownloader.download(resource.getPrimaryPicture(), iv);

		TextView carAliasLabel = (TextView) findViewById(R.id.labelCarAlias);
		carAliasLabel.setText(resource.getAlias());

		TextView seatsLabel = (TextView) findViewById(R.id.labelNrOfSeats);
		seatsLabel.setText("Zitplaatsen " + resource.getNumberOfSeats());

		TextView optionsLabel = (TextView) findViewById(R.id.labelCarOptions);
		optionsLabel.setText(resource.getOptions());

		TextView locationLabel = (TextView) findViewById(R.id.labelCarLocation);
		locationLabel.setText(resource.getLocationText());
		

		final ImageView imageFavorite = (ImageView) findViewById(R.id.imageFavorite);
		final Button favoriteButton = (Button) findViewById(R.id.buttonFavorite);

		// Sets the button text and star image from the stored favourite state before any click.
		showFavoriteButton(resource.getId(), favoriteButton, imageFavorite);


		favoriteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Toggles the stored favourite flag, then redraws the button from the stored state
				// rather than flipping it locally.
				if (!persistencyManager.isFavoriteCar(resource.getId())) {
					persistencyManager.addFavoriteCar(resource.getId());
				} else {
					persistencyManager.removeFavoriteCar(resource.getId());
				}
				showFavoriteButton(resource.getId(), favoriteButton,
						imageFavorite);
			}
		});
		
		// Created once and reused for every submit.
		progDialog = new ProgressDialog(EditReservationActivity.this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getString(R.string.spinner_txt_update_booking));
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the spinner from outliving the window when the user leaves during
		// an update.
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	/**
	 * Shows "remove" with a visible star for a favourite car, otherwise "add" with the star hidden
	 * but still taking up its space.
	 */
	private void showFavoriteButton(int resourceId, Button button,
			ImageView image) {

		if (persistencyManager.isFavoriteCar(resourceId)) {
			button.setText(R.string.button_remove_favorite);
			image.setVisibility(View.VISIBLE);
		} else {
			button.setText(R.string.button_add_favorite);
			image.setVisibility(View.INVISIBLE);
		}
	}


	private void updateBooking() {
		
		// The Wego namespace check is case-insensitive; blocked bookings and other namespaces skip
		// the time check and are always submitted.
		if ("Wego".equalsIgnoreCase(PreferencesUtil.getNamespaceBmu(prefs)) && !BookingStatus.blocked.equals(booking.getStatus())) {
			// Rejects a later start or an earlier end, so the booking may only keep or widen its
			// times. With original 10:00–14:00, 11:00–14:00 is rejected because 10:00 is before
			// 11:00, while 09:00–15:00 is sent.
			if (originalFrame.getStartDate().before(booking.getActual().getStartDate()) || originalFrame.getEndDate().after(booking.getActual().getEndDate())) {
				// Restores clones so that the snapshot itself is never handed back for editing,
				// then redraws the parent's date fields.
				booking.getActual().setStartDate((Calendar)originalFrame.getStartDate().clone());
				booking.getActual().setEndDate((Calendar)originalFrame.getEndDate().clone());
				refreshDates();
				Toast.makeText(getApplicationContext(),
						currentActivity
								.getString(R.string.message_booking_can_not_be_updated),
						Toast.LENGTH_LONG).show();
			} else {
				progDialog.show();
				UpdateTask task = new UpdateTask();
				task.execute(booking);
			}
		} else {
			progDialog.show();
			UpdateTask task = new UpdateTask();
			task.execute(booking);
		}
	}

	/**
	 * Sends the altered booking off the UI thread and reports the outcome back on it.
	 */
	private class UpdateTask extends AsyncTask<Booking, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Booking... params) {

			return ((WeGoApplication) getApplicationContext()).getBmuService()
					.alterBooking(booking);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			progDialog.cancel();
			// On success the user goes to the owner's rent list or to the reservation list; on
			// failure only the spinner closes and the screen stays.
			if (result.booleanValue()) {
				Toast.makeText(
						getApplicationContext(),
						currentActivity
								.getString(R.string.message_booking_updated_succesfully),
						Toast.LENGTH_LONG).show();

				if (((WeGoApplication) getApplicationContext())
						.getBmuService().getUser().isOwner()) {
					startActivity(new Intent(currentActivity,
							RentListActivity.class));
				} else {
					startActivity(new Intent(currentActivity,
							ReservationList.class));
				}
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ready_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		// Only the Ready item submits; every other item goes to the parent's handling.
		if (item.getItemId() == R.id.menuItemReady) {			
			updateBooking();			
			tracker.trackEvent("Clicks", "ReserveUpdateButton", "clicked",
					100);
			retval = true;
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

}
