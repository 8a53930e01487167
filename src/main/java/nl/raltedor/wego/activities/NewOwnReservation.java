/*
 * Lets a user set a time frame for the first car they own and submit it as a booking. onCreate
 * starts the frame at the current time rounded down by DateUtils, resets the shared
 * BookingRequestBuilder singleton, and fills it with that frame and the owner's first car. The
 * ready menu item validates the builder and, if the request is valid, runs CreateBookingTask. That
 * task sends the request off the UI thread while a spinner shows, then toasts success and moves
 * the parent tab screen or closes this one.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.ValidationException;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.BookingRequest;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.DateUtils;

public class NewOwnReservation extends StartEndTimeActivity {

   private static final String LOG_TAG = "NewOwnReservation";
   private TimeFrame           timeFrame;
   private ProgressDialog      progDialog;
   private Activity            currentActivity;

   @Override
   public void onCreate(Bundle savedInstanceState) {

      // The start is rounded down, unlike NewReservation's rounded-up start, so the frame can
      // begin at the current moment.
      timeFrame = new TimeFrame(DateUtils.floorTime(new GregorianCalendar()));

      setContentView(R.layout.own_reservation);

      currentActivity = this;

      // The layout is set first, and the same TimeFrame instance goes to the superclass and,
      // below, to the builder.
      super.onCreate(savedInstanceState, timeFrame);
      
      //analytics
      tracker.trackPageView("/NewOwnReservation");

      progDialog = new ProgressDialog(this);
      progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progDialog.setMessage(getString(R.string.spinner_txt_create_booking));

      // The builder is a singleton that NewReservation also clears and fills, so it is cleared
      // before being refilled for this screen.
      BookingRequestBuilder.getInstance().clear();
      BookingRequestBuilder.getInstance().setTimeFrame(timeFrame);

      List<CarResource> cars = ((WeGoApplication) getApplicationContext()).getBmuService().getCarsOwner();

      // Only the first owned car is used. With an empty list no resource is set and the car text
      // views keep their layout text.
      if (cars.size() >= 1) {
         CarResource car = cars.get(0);
         BookingRequestBuilder.getInstance().setResource(car);
         TextView carTypeView = (TextView) findViewById(R.id.textViewCarType);
         carTypeView.setText(car.getAlias());
         TextView carLocationView = (TextView) findViewById(R.id.textViewCarLocation);
         carLocationView.setText(car.getLocationText());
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

      boolean retval;

      if (item.getItemId() == R.id.menuItemReady) {
         try {
            // A ValidationException skips the request and shows its message; the menu item counts
            // as handled either way.
            BookingRequestBuilder.getInstance().validate();
            performReservationRequest();
            tracker.trackEvent("Clicks","ReserveNowButton","clicked",100);
         }
         catch (ValidationException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
         }
         retval = true;
      }
      else {
         retval = super.onOptionsItemSelected(item);
      }

      return retval;
   }

   private void performReservationRequest() {
      CreateBookingTask task = new CreateBookingTask();
      // The spinner is shown before the task starts, and onPostExecute cancels it.
      progDialog.show();
      task.execute(new BookingRequest[] { BookingRequestBuilder.getInstance().getBookingRequest() });
   }

   private class CreateBookingTask extends AsyncTask<BookingRequest, Integer, Boolean> {

      private BookingRequest booking;

      @Override
      protected Boolean doInBackground(BookingRequest... params) {
         booking = params[0];
         return ((WeGoApplication) getApplicationContext()).getBmuService().createBooking(booking);

      }

      @Override
      protected void onPostExecute(Boolean result) {

         progDialog.cancel();

         if (result) {
            Toast.makeText(getApplicationContext(), currentActivity.getString(R.string.message_availability_updated_succesfully), Toast.LENGTH_LONG).show();
            Calendar now = GregorianCalendar.getInstance();
            // Inside MainTabActivity index 0 is Home and index 2 the third tab added there, which
            // depends on the user. Started by the home screen's link it has no parent and finishes.
            MainTabActivity tabActivity = ((MainTabActivity) currentActivity.getParent());
            if (tabActivity == null) {
               currentActivity.finish();
            }
            else if (booking.getTimeFrame().isInTimeFrame(now)) {
               tabActivity.switchTo(0);
            }
            else {
               tabActivity.switchTo(2);
            }

         }
      }
   }

}
