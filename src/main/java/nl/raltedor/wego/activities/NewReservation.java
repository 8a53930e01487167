/*
 * Starts a reservation for a driver. It builds a time frame from the current time rounded up,
 * stores it in the shared BookingRequestBuilder, and offers four buttons that each open a
 * different screen for choosing a car location. While the screen is in the foreground, a Timer
 * fires every 90 seconds after a one-second delay. Each firing has the superclass's validateDates
 * and refreshDates run on the UI thread, so the chosen times keep up with the clock.
 */
package nl.raltedor.wego.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import nl.raltedor.wego.R;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.DateUtils;

public class NewReservation extends StartEndTimeActivity {

   private static final String LOG_TAG = "NewReservation";
   /**
    * 90000 ms gives 90 seconds between checks; DELAY is the 1000 ms wait before the first check.
    */
   private static final int    VALIDATION_INTERVAL = 90000;
   private static final int    DELAY = 1000;
   private TimeFrame           timeFrame;
   private Timer               startTimeValidationTimer;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      timeFrame = new TimeFrame(DateUtils.ceilTime(new GregorianCalendar()));
      setContentView(R.layout.create_reservation);
      super.onCreate(savedInstanceState, timeFrame);
      
      //analytics
      tracker.trackPageView("/NewReservation");

      BookingRequestBuilder.getInstance().clear();
      BookingRequestBuilder.getInstance().setTimeFrame(timeFrame);

      Button buttonCurrentLocation = (Button) findViewById(R.id.buttonCurrentLocation);

      buttonCurrentLocation.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            startCurrentLocationView();
         }
      });

      Button buttonHomeLocation = (Button) findViewById(R.id.buttonHomeAddress);

      buttonHomeLocation.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            startHomeLocationView();
         }
      });

      Button buttonFavorites = (Button) findViewById(R.id.buttonFavorites);

      buttonFavorites.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            startFavoritesView();
         }
      });

      Button buttonSearchPlace = (Button) findViewById(R.id.buttonChoosePlace);

      buttonSearchPlace.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            startSearchPlacesView();
         }
      });

   }

   private void startCurrentLocationView() {
      // Each button stores timeFrame again because NewOwnReservation also clears and refills the
      // builder singleton, so the next screen sees this screen's frame.
      BookingRequestBuilder.getInstance().setTimeFrame(timeFrame);
      startActivity(new Intent(this, CurrentLocation.class));
   }

   private void startHomeLocationView() {
      BookingRequestBuilder.getInstance().setTimeFrame(timeFrame);
      startActivity(new Intent(this, HomeLocation.class));
   }

   private void startFavoritesView() {
      BookingRequestBuilder.getInstance().setTimeFrame(timeFrame);
      startActivity(new Intent(this, FavoriteResourcesActivity.class));
   }

   private void startSearchPlacesView() {
      BookingRequestBuilder.getInstance().setTimeFrame(timeFrame);
      startActivity(new Intent(this, SearchPlaceActivity.class));
   }
   
   @Override
   protected void onResume() {
	   super.onResume();
	   // A new Timer is needed on every resume because onPause cancels the old one, and a
	   // cancelled java.util.Timer cannot schedule again.
	   startTimeValidationTimer = new Timer();
	   startTimeValidationTimer.scheduleAtFixedRate(new RefreshTask(), DELAY, VALIDATION_INTERVAL);
	   Log.d(LOG_TAG, "Task scheduled (onResume)");
   }
   
   @Override
   protected void onPause() {
	   // This stops the checks while the screen is hidden. onPause always follows an onResume, so
	   // the timer has been set by now.
	   startTimeValidationTimer.cancel();
	   Log.d(LOG_TAG, "Task cancelled (onPause)");
	   super.onPause();
   }
   
   private class RefreshTask extends TimerTask {

		/**
		 * The task is built in onResume on the main thread, so this Handler is bound to the main
		 * looper. Its dispatchMessage therefore runs the date methods on the UI thread rather than
		 * on the timer thread.
		 */
		private Handler updateUI = new Handler() {
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				Log.d(LOG_TAG, "Validating dates");
				validateDates();
				refreshDates();
			}
		};

		/**
		 * This runs on the Timer's thread and only posts an empty message, leaving all view work
		 * to the handler.
		 */
		public void run() {
			updateUI.sendEmptyMessage(0);
		}
   }
   
}
