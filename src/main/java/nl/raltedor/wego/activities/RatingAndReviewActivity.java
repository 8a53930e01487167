/*
 * Lets the user rate and review their most recent ride. onCreate wires the smiley buttons and the
 * send button, then starts GetBookingTask, which fetches the last ride in the background and
 * stores it in the booking field for display. Tapping a smiley records a rating from 1 to 5. Send
 * copies the note and rating onto that booking and posts it with SendReviewTask, moving to the
 * thanks screen when the service returns true. Both tasks share one progress dialog, whose message
 * is set before each show.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.WeGoException;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.ImageDownloader;
import nl.raltedor.wego.util.StringUtils;
import nl.raltedor.wego.util.date.DateFormatter;

public class RatingAndReviewActivity extends DeelautoActivity {

	private static final String LOG_TAG = "RatingAndReviewActivity";

	private Activity currentActivity;

	private ProgressDialog progDialog;

	private Booking booking;
	/**
	 * 0 means no smiley has been chosen; a review sent before any tap carries rating 0.
	 */
	private int selectedStar = 0;

	private ImageDownloader imageDownloader;

	private SharedPreferences prefs;

	private EditText reviewNote;
	/**
	 * Used both as the note's hint and, on send, to discard a note that equals it.
	 */
	private String placeHolderText;

	private OnClickListener starPressedListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating_and_review);
		currentActivity = this;

		// ANALYTICS
		tracker.trackPageView("/RatingAndReviewActivity");

		prefs = getSharedPreferences("preferences",
				Context.MODE_PRIVATE);

		imageDownloader = ((WeGoApplication) getApplicationContext())
				.getImageDownloader();
		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		String providerId = prefs.getString("paramProviderId", "1");
		// An unset provider id counts as "1", which selects the first placeholder text; any other
		// id selects the second.
		placeHolderText = getString("1".equalsIgnoreCase(providerId) ? R.string.review_view_placeholder_p2p_text : R.string.review_view_placeholder_b2b_text);

		reviewNote = (EditText) findViewById(R.id.reviewNote);
		reviewNote.setHint(placeHolderText);
		starPressedListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the 1-based position set in showSelectedStars.
				selectedStar = (Integer) (v.getTag());
				showSelectedStars(selectedStar);
			}
		};

		Button sendReviewButton = (Button) findViewById(R.id.buttonSendReview);
		sendReviewButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String reviewText;
				// An empty or text-less note is sent as an empty string, and so is a note that
				// equals the placeholder, ignoring case.
				if ((reviewNote.getText() != null) && (StringUtils.hasText(reviewNote.getText().toString())))
				{
					reviewText = reviewNote.getText().toString();
				}
				else 
				{ 
					reviewText="";
				}

				if (placeHolderText.equalsIgnoreCase(reviewText)) {
					reviewText = "";
				}
				// Nothing is sent while the last ride is still loading or when none was found,
				// because booking is null then.
				if (booking != null) {
					booking.setReviewNote(reviewText);
					booking.setRating(selectedStar);
					performSendReview(booking);
				}
			}
		});

		// Must come after starPressedListener is created, because this call attaches it to every
		// smiley button.
		showSelectedStars(0);

		TextView label = (TextView) findViewById(R.id.labelLastRide);
		// Default text, replaced by showBooking once a ride is loaded.
		label.setText(getString(R.string.message_no_previous_ride_found));

		performGetBooking();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissed when the activity leaves the foreground, so a running task's spinner does not
		// stay up over a paused screen.
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	/**
	 * Called only with a non-null booking. Its resource must be a CarResource, and the label shows
	 * the actual start time formatted as "dd MMM HH:mm".
	 */
	private void showBooking() {
		CarResource resource = (CarResource) booking.getResource();
		TimeFrame timeFrame = booking.getActual();

		TextView label = (TextView) findViewById(R.id.labelLastRide);
		label.setText(String.format(
				getString(R.string.label_last_ride,
				DateFormatter
						.convertToString(timeFrame.getStartDate(), "dd MMM HH:mm"))));
		label = (TextView) findViewById(R.id.labelCarDescription);
		label.setText(resource.getAlias());

		ImageView carImageView = (ImageView) findViewById(R.id.imageCar);
		imageDownloader.download(resource.getPrimaryPicture(), carImageView);

	}

	private void performGetBooking() {
		progDialog.setMessage(getString(R.string.spinner_retreiving_booking));
		progDialog.show();
		GetBookingTask task = new GetBookingTask();
		task.execute();
	}

	private void performSendReview(final Booking b) {
		progDialog.setMessage(getString(R.string.spinner_sending_review));
		progDialog.show();
		SendReviewTask task = new SendReviewTask();
		task.execute(b);
	}

	/**
	 * Highlights a single smiley, not a run: buttonIdx 3 makes only index 2 green and the other
	 * four gray, while 0 leaves all five gray. Each call also resets the tags to 1 through 5 and
	 * reattaches the click listener.
	 */
	private void showSelectedStars(int buttonIdx) {

		int[] buttonIds = new int[] { R.id.buttonStar1, R.id.buttonStar2,
				R.id.buttonStar3, R.id.buttonStar4, R.id.buttonStar5 };
		int[] buttonUnselectedImages = new int[] { R.drawable.smiley_1_gray,
				R.drawable.smiley_2_gray, R.drawable.smiley_3_gray,
				R.drawable.smiley_4_gray, R.drawable.smiley_5_gray };
		int[] buttonSelectedImages = new int[] { R.drawable.smiley_1_green,
				R.drawable.smiley_2_green, R.drawable.smiley_3_green,
				R.drawable.smiley_4_green, R.drawable.smiley_5_green };

		for (int idx = 0; idx < buttonIds.length; idx++) {
			Button button = (Button) findViewById(buttonIds[idx]);
			button.setSelected((buttonIdx - 1) == idx);
			button.setBackgroundDrawable(button.isSelected() ? getResources()
					.getDrawable(buttonSelectedImages[idx]) : getResources()
					.getDrawable(buttonUnselectedImages[idx]));
			button.setTag(idx + 1);
			button.setOnClickListener(starPressedListener);
		}

	}

	private class GetBookingTask extends AsyncTask<Object, Integer, Booking> {

		private String error;

		@Override
		protected Booking doInBackground(Object... params) {
			Booking retval = null;
			try {
				retval = ((WeGoApplication) getApplicationContext())
						.getBmuService().getLastRide();
			} catch (WeGoException e) {
				error = e.getMessage();
			}
			return retval;
		}

		@Override
		protected void onPostExecute(Booking result) {
			// Stored even when null, which keeps the send button from submitting.
			booking = result;
			progDialog.cancel();
			if (booking != null) {
				showBooking();
			} else {
				Toast.makeText(currentActivity,
						getString(R.string.message_no_previous_ride_found),
						Toast.LENGTH_LONG).show();
			}
			// A failure can show two toasts: first the no-ride message, then the exception
			// message.
			if (error != null) {
				Toast.makeText(currentActivity, error, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	private class SendReviewTask extends AsyncTask<Booking, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Booking... params) {
			// The boolean returned by reviewBooking decides whether the screen moves on.
			return ((WeGoApplication) getApplicationContext()).getBmuService()
					.reviewBooking(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progDialog.cancel();
			// Only true moves on to RatingAndReviewThanksActivity; otherwise the spinner just
			// closes and the user stays on this screen.
			if (result) {
				Intent nextIntent = new Intent(currentActivity,
						RatingAndReviewThanksActivity.class);
				currentActivity.startActivity(nextIntent);
			}
		}
	}
}
