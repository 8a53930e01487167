/*
 * Shows the car and time frame of the booking request held by the BookingRequestBuilder singleton,
 * and lets the user mark the car as a favorite, pick a repeat schedule and a repeat end date, and
 * then submit the booking. onCreate copies the resource, schedule, end date and time frame from
 * that shared request into fields. Schedule and end date are edited locally and written back only
 * when the user reserves, either by button or by menu item; validate then runs and a yes/no dialog
 * appears. Yes starts CreateBookingTask behind a spinner, and a true result opens ReservationList;
 * No finishes the activity.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.ValidationException;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.BookingRequest;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.RepeatSchedule;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.persistency.DeelautoPersistencyManager;
import nl.raltedor.wego.util.AlertDialogManager;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.CalendarUtils;
import nl.raltedor.wego.util.ImageDownloader;
import nl.raltedor.wego.util.IntentUtil;
import nl.raltedor.wego.util.date.DateFormatter;

public class CreateReservation extends DeelautoActivity {

	private static final String LOG_TAG = "CreateReservation";
	/**
	 * Passed to showDialog and matched in onCreateDialog to build the repeat end date picker.
	 */
	static final int DATE_DIALOG_ID = 999;
	private ImageDownloader imageDownloader;
	private DeelautoPersistencyManager persistencyManager;
	/**
	 * Always this activity, so anonymous listeners and the inner task can reach it.
	 */
	private Activity currentActivity;
	private ProgressDialog progDialog;
	private CarResource resource;
	/**
	 * Local working copy; pushed back into the shared request only when a reservation is
	 * attempted.
	 */
	private RepeatSchedule repeatSchedule;
	/**
	 * Null means no end date is chosen; showRepeatSchedule also clears it when NoRepeat is
	 * selected.
	 */
	private Calendar repeatEndDate;
	private TimeFrame timeFrame;
	/**
	 * One listener serves both buttons of the confirmation dialog and tells them apart by the
	 * button constant.
	 */
	private DialogInterface.OnClickListener reserveConfirmationDialogClickListener;
	/**
	 * These three views are assigned only when a resource exists, and showRepeatSchedule
	 * dereferences them.
	 */
	private TextView labelRepeatEndDate;
	private TextView labelRepeatSchedule;
	private Button buttonRepeatEnddate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reserve_now);

		SharedPreferences prefs = getSharedPreferences("preferences",
				Context.MODE_PRIVATE);

		currentActivity = this;
		tracker.trackPageView("/CreateReservation");
		// Not cancelable, so the user cannot dismiss it while createBooking runs; onPause or
		// onPostExecute closes it.
		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getString(R.string.spinner_txt_create_booking));
		progDialog.setCancelable(false);

		imageDownloader = ((WeGoApplication) getApplicationContext())
				.getImageDownloader();
		persistencyManager = DeelautoPersistencyManager.getInstance(this);

		// All four values are read from the same shared request; the cast assumes its resource is
		// a CarResource.
		resource = (CarResource) BookingRequestBuilder.getInstance()
				.getBookingRequest().getResource();
		repeatSchedule = BookingRequestBuilder.getInstance()
				.getBookingRequest().getRepeatSchedule();
		repeatEndDate = BookingRequestBuilder.getInstance().getBookingRequest()
				.getRepeatEndDate();
		timeFrame = BookingRequestBuilder.getInstance().getBookingRequest()
				.getTimeFrame();

		ImageButton carImageView = (ImageButton) findViewById(R.id.imageCar);
		carImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				performShowResource(resource);
			}
		});

		// Without a resource the activity shows a message and finishes, and none of the labels or
		// other listeners are set up.
		if (resource == null) {
			AlertDialogManager.displayMessage(this,
					getString(R.string.message_car_not_found));
			finish();
		} else {
			// retrieve image
			imageDownloader.download(resource.getPrimaryPicture(),
					carImageView);

			TextView labelCarAlias = (TextView) findViewById(R.id.labelCarAlias);
			labelCarAlias.setText(resource.getAlias());

			TextView labelNrOfSeats = (TextView) findViewById(R.id.labelNrOfSeats);
			labelNrOfSeats.setText("Zitplaatsen " + resource.getNumberOfSeats());

			TextView labelCarOptions = (TextView) findViewById(R.id.labelCarOptions);
			labelCarOptions.setText(resource.getOptions());

			TextView labelCarLocation = (TextView) findViewById(R.id.labelCarLocation);
			labelCarLocation.setText(resource.getLocationText());

			TextView labelStartTime = (TextView) findViewById(R.id.labelStartTime);
			// Start and end use the pattern dd-MM-yyyy HH:mm, for example 05-03-2012 14:30.
			labelStartTime.setText(DateFormatter.convertToString(
					timeFrame.getStartDate(), "dd-MM-yyyy HH:mm"));

			TextView labelEndTime = (TextView) findViewById(R.id.labelEndTime);
			labelEndTime.setText(DateFormatter.convertToString(
					timeFrame.getEndDate(), "dd-MM-yyyy HH:mm"));

			labelRepeatSchedule = (TextView) findViewById(R.id.labelRepeatBooking);
			labelRepeatEndDate = (TextView) findViewById(R.id.labelRepeatEndDate);

			final ImageView imageFavorite = (ImageView) findViewById(R.id.imageFavorite);
			final Button favoriteButton = (Button) findViewById(R.id.buttonFavorite);
			// Sets the initial button text and star visibility from the stored favorites.
			showFavoriteButton(resource.getId(), favoriteButton, imageFavorite);
			favoriteButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					// Toggles against the stored state and then redraws from storage, so no local
					// flag can drift out of sync.
					if (!persistencyManager.isFavoriteCar(resource.getId())) {
						persistencyManager.addFavoriteCar(resource.getId());
					} else {
						persistencyManager.removeFavoriteCar(resource.getId());
					}
					showFavoriteButton(resource.getId(), favoriteButton,
							imageFavorite);
				}
			});

			final Button repeatButton = (Button) findViewById(R.id.buttonRepeatBooking);
			repeatButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					chooseRepeatSchedule();
				}
			});

			buttonRepeatEnddate = (Button) findViewById(R.id.buttonRepeatEndDate);
			buttonRepeatEnddate.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// With this deprecated API, onCreateDialog runs only the first time an id is
					// shown, so the picker's start date is computed once per activity instance.
					showDialog(DATE_DIALOG_ID);
				}
			});

			final Button reserveNowButton = (Button) findViewById(R.id.buttonReserveNow);
			reserveNowButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						// The local choices are stored first so validate checks them; a
						// ValidationException becomes a toast and no dialog opens.
						BookingRequestBuilder.getInstance().getBookingRequest()
								.setRepeatSchedule(repeatSchedule);
						BookingRequestBuilder.getInstance().getBookingRequest()
								.setRepeatEndDate(repeatEndDate);
						BookingRequestBuilder.getInstance().validate();
						performReservationRequest();

						// Reached only after validation passed and the confirmation dialog was
						// shown.
						tracker.trackEvent("Clicks", "ReserveNowButton",
								"clicked", 100);
					} catch (ValidationException e) {
						Toast message = Toast.makeText(
								getApplicationContext(), e.getMessage(),
								Toast.LENGTH_LONG);
						message.show();
					}
				}
			});

			final Button carCalendarButton = (Button) findViewById(R.id.buttonCarCalendar);
			carCalendarButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					IntentUtil.performShowCarCalendar(currentActivity, resource);
				}
			});

			reserveConfirmationDialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						performReservationRequestNow();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No abandons the screen without booking.
						currentActivity.finish();
						break;
					}
				}
			};

			// init
			showRepeatSchedule();

			// The flag is saved before chooseCalendar runs, so the calendar prompt appears at most
			// once even if the user dismisses it.
			if (!prefs.getBoolean("paramAskedUseCalendar", false)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("paramAskedUseCalendar", true);
				editor.commit();
				CalendarUtils.chooseCalendar(prefs, currentActivity);
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Avoids leaking the dialog's window when the activity is paused; a running task may still
		// call cancel later.
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	@SuppressWarnings("deprecation")
	private void chooseRepeatSchedule() {
		// Labels come from toString in values() order, so a tapped index maps straight back to the
		// list entry.
		final List<String> options = new ArrayList<String>();
		for (RepeatSchedule rs : RepeatSchedule.values()) {
			options.add(rs.toString());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_repeat_choose_schedule));

		builder.setItems(options.toArray(new String[] {}),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Relies on RepeatSchedule.value accepting the toString form of each
						// constant.
						repeatSchedule = RepeatSchedule.value(options.get(item));
						showRepeatSchedule();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showRepeatSchedule() {
		labelRepeatSchedule.setText(repeatSchedule.toString());

		// Choosing NoRepeat drops any picked end date and disables its button, so the stale date
		// is never sent.
		if (RepeatSchedule.NoRepeat.equals(repeatSchedule)) {
			repeatEndDate = null;
		}
		labelRepeatEndDate
				.setText(repeatEndDate != null ? DateFormatter.convertToString(
						repeatEndDate, "dd MMM yyyy") : "");
		buttonRepeatEnddate.setEnabled(!RepeatSchedule.NoRepeat
				.equals(repeatSchedule));
	}

	private void showFavoriteButton(int resourceId, Button button,
			ImageView imageView) {
		// The image is made INVISIBLE rather than GONE, so it keeps its place in the layout.
		if (persistencyManager.isFavoriteCar(resourceId)) {
			button.setText(R.string.button_remove_favorite);
			imageView.setVisibility(View.VISIBLE);
		} else {
			button.setText(R.string.button_add_favorite);
			imageView.setVisibility(View.INVISIBLE);
		}
	}

	private void performShowResource(CarResource resource) {
		Bundle params = new Bundle();
		// Only the id travels in the intent, under the key "resourceId".
		params.putInt("resourceId", resource.getId());
		Intent newIntent = new Intent(this, CarResourceActivity.class);
		newIntent.putExtras(params);
		startActivity(newIntent);
	}

	private void performReservationRequest() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog stays open until Yes or No is pressed.
		builder.setMessage(getString(R.string.dialog_reservation_confirmation))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_answer_yes),
						reserveConfirmationDialogClickListener)
				.setNegativeButton(getString(R.string.dialog_answer_no),
						reserveConfirmationDialogClickListener).show();

	}

	private void performReservationRequestNow() {
		progDialog.show();
		CreateBookingTask task = new CreateBookingTask();
		// The shared request object itself is handed to the task.
		task.execute(BookingRequestBuilder.getInstance().getBookingRequest());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ready_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		// Runs the same store-validate-confirm sequence as the reserve button.
		if (item.getItemId() == R.id.menuItemReady) {
			try {
				BookingRequestBuilder.getInstance().getBookingRequest()
						.setRepeatSchedule(repeatSchedule);
				BookingRequestBuilder.getInstance().getBookingRequest()
						.setRepeatEndDate(repeatEndDate);
				BookingRequestBuilder.getInstance().validate();
				performReservationRequest();

				tracker.trackEvent("Clicks", "ReserveNowButton", "clicked", 100);
			} catch (ValidationException e) {
				Toast message = Toast.makeText(getApplicationContext(),
						e.getMessage(), Toast.LENGTH_LONG);
				message.show();
			}
		} else {
			// Any other menu items are left to the superclass.
			retval = super.onOptionsItemSelected(item);
		}
		return retval;

	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {

			Log.d(LOG_TAG, selectedYear + "-" + selectedMonth + "-"
					+ selectedDay);

			// The booking end is cloned so its time of day is kept and only the date is replaced,
			// without altering timeFrame.
			Calendar endDate = (Calendar) timeFrame.getEndDate().clone();
			endDate.set(Calendar.YEAR, selectedYear);
			endDate.set(Calendar.MONTH, selectedMonth);
			endDate.set(Calendar.DAY_OF_MONTH, selectedDay);

			// Example: a booking ends 10 Mar 14:00. Picking 9 Mar gives 9 Mar 14:00, which is
			// before the end, so a toast appears and the previous repeatEndDate stays. Picking 10
			// Mar gives an equal time, which is not before the end, so it is accepted.
			if (endDate.before(timeFrame.getEndDate())) {
				Toast.makeText(
						getApplicationContext(),
							String.format(
								currentActivity
										.getString(R.string.message_invalid_repeat_end_date), 
								DateFormatter.convertToString(
										timeFrame.getEndDate(), "dd MMM yyyy")),
						Toast.LENGTH_LONG).show();
			
			} else {
				repeatEndDate = endDate;
			}
			// Redraws in both cases, so the label shows whichever date is now in effect.
			showRepeatSchedule();
		}
	};

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		final DatePickerDialog dialog;

		switch (id) {
		case DATE_DIALOG_ID:
			// start at the repeat end date, or one repeat period after the booking end
			Calendar pickerDate = repeatEndDate;
			// Example: with a Weekly schedule and a booking ending 10 Mar, the picker opens on 17
			// Mar. Monthly adds one calendar month, so 31 Jan becomes the last day of February.
			// NoRepeat leaves the end date unchanged.
			if (repeatEndDate == null) {
				pickerDate = (Calendar) timeFrame.getEndDate().clone();
				switch (repeatSchedule) {
				case Daily:
					pickerDate.add(Calendar.DATE, 1);
					break;
				case Weekly:
					pickerDate.add(Calendar.DATE, 7);
					break;
				case BiWeekly:
					pickerDate.add(Calendar.DATE, 14);
					break;
				case Monthly:
					pickerDate.add(Calendar.MONTH, 1);
					break;
				default:
					break;
				}
			}
			dialog = new DatePickerDialog(this, datePickerListener,
					pickerDate.get(Calendar.YEAR),
					pickerDate.get(Calendar.MONTH),
					pickerDate.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			// Unknown ids yield no dialog.
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * doInBackground runs the service call on a worker thread, and onPostExecute runs on the UI
	 * thread, where it is safe to touch views.
	 */
	private class CreateBookingTask extends
			AsyncTask<BookingRequest, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(BookingRequest... params) {
			// Only the first request passed to execute is used.
			return ((WeGoApplication) getApplicationContext()).getBmuService()
					.createBooking(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progDialog != null) {
				progDialog.cancel();
			}

			// Guards against a null Boolean before unboxing; a false or null result only closes
			// the spinner and shows no message.
			if (result != null && result) {
				Toast message = Toast
						.makeText(
								getApplicationContext(),
								currentActivity
										.getString(R.string.message_booking_added_succesfully),
								Toast.LENGTH_LONG);
				message.show();

				// Opens the reservation list but leaves this activity on the back stack.
				startActivity(new Intent(currentActivity, ReservationList.class));
			}
		}
	}

}
