/*
 * Gives its subclass activities a shared base with three parts. The first is an options menu with
 * home, settings and logout. The second is a check on each resume that shows a toast when the
 * booking start time lies in the past. The third loads a background and a logo image into the
 * layout. Both images are cached in static fields, so after the first load every instance of every
 * subclass in the process reuses the same bitmaps. A static receiver, registered in onResume and
 * unregistered in onPause, clears both caches on the reset broadcast, so the next setContentView
 * loads them again.
 */
package nl.raltedor.wego.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.AlertDialogManager;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.IntentUtil;
import nl.raltedor.wego.util.PreferencesUtil;
import nl.raltedor.wego.util.StringUtils;
import nl.raltedor.wego.util.date.DateFormatter;

/**
 * Implements some functionality that all Deelauto activities have in common.
 *
 */
public abstract class DeelautoActivity extends TrackedActivity {

    private static final String LOG_TAG = "DeelautoActivity";
    /**
     * Shared by every instance of every subclass; null means not loaded yet or cleared by a reset
     * broadcast, and makes setContentView start a new load.
     */
    private static Bitmap logo;
    private static Drawable background;
    /**
     * Built once in onCreate, which the lifecycle runs before the first onResume that registers
     * the receiver with it.
     */
    private static IntentFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        synchronized (this) {
            if (filter == null) {
                filter = new IntentFilter();
                filter.addAction("nl.raltedor.wego.APP_RESET");
            }
        }

        // A message passed in through the launching intent is shown at once in an alert dialog; a
        // missing or empty message shows nothing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (StringUtils.hasText(extras.getString("message"))) {
                AlertDialogManager.showAlertDialog(this,
                                getString(R.string.notification_alert_title),
                                extras.getString("message"));
            }
        }

        // The stored message is removed and committed before it is broadcast, so later onCreate
        // calls in any subclass do not broadcast it again.
        if(prefs.getString("PARAM_NOTIFICATION_MESSAGE", null) != null) {
            String message = prefs.getString("PARAM_NOTIFICATION_MESSAGE", null);

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("PARAM_NOTIFICATION_MESSAGE");
            editor.commit();

            Intent intent = new Intent("nl.raltedor.wego.DISPLAY_MESSAGE");
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, settings and logout are handled here and return true; any other item goes to the
        // superclass, whose result is returned.
        boolean retval = false;

        if (item.getItemId() == R.id.menuItemHome ) {
            IntentUtil.performGotoHome(this);
            retval = true;
        } else if (item.getItemId() == R.id.menuItemSettings) {
            Intent newIntent = new Intent(this, PreferencesActivity.class);
            startActivity(newIntent);
            retval = true;
        } else if (item.getItemId() == R.id.menuItemLogout) {

            ((WeGoApplication)getApplicationContext()).getBmuService().logout();

            // FLAG_ACTIVITY_CLEAR_TOP makes Android close the activities above an existing
            // LoginActivity in the task instead of stacking a new one on top.
            Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(logoutIntent);

            retval = true;
            
        } else {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Every subclass gets the same menu; returning true lets it be shown.
        inflater.inflate(R.menu.home_menu, menu);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so a time frame that slipped into the past while the activity
        // was hidden is reported on return.
        validateDates();
        registerReceiver(receiver, filter);
    }

    protected void validateDates() {
        // The time frame is read only after the check, and its start and end fill the message's
        // two placeholders as hours and minutes, e.g. 14:30 and 16:30.
        if (BookingRequestBuilder.getInstance().isStartTimeInPast() ){
            TimeFrame tf = BookingRequestBuilder.getInstance().getBookingRequest().getTimeFrame();
            Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_timeframe_changed), DateFormatter.convertToString(tf.getStartDate(), "HH:mm"), DateFormatter.convertToString(tf.getEndDate(), "HH:mm")), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume, so the receiver is registered only while the
        // activity is in the foreground.
        unregisterReceiver(receiver);
    }

    // clears the cached images when the application is reset
    private static BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the static references are cleared; views already showing the old images keep
            // them until a layout is set again.
            logo = null;
            background = null;
        }
    };

    @Override
    public void setContentView(int layoutResID) {

        // An inflate failure or running out of memory ends the activity and returns early, so none
        // of the view lookups below run.
        try {
            // execute parent
            super.setContentView(layoutResID);
        } catch (InflateException ie) {
            Log.e(LOG_TAG, ie.getMessage(), ie);

            // finish current activity
            this.finish();
            return;
        } catch (OutOfMemoryError oome) {
            Log.e(LOG_TAG, oome.getMessage(), oome);

            // finish current activity
            this.finish();
            return;
        }

        // Layouts without this view get no background; a view that already has one, e.g. from the
        // layout file, keeps it.
        View backgroundView = findViewById(R.id.backgroundView);
        if (backgroundView != null) {

            if (backgroundView.getBackground() == null) {

                if (background == null) {
                    // The first layout that needs the background loads it off the main thread;
                    // until then the view stays without a background.
                    DownloadBackgroundTask task = new DownloadBackgroundTask(backgroundView, this);
                    task.execute();
                } else {
                    backgroundView.setBackgroundDrawable(background);
                }
            }
        }

        // The logo follows the same cache-or-load path as the background.
        ImageView logoView = (ImageView) findViewById(R.id.imageLogoView);
        if (logoView != null) {
            if (logo == null) {
                DownloadLogoTask task = new DownloadLogoTask(logoView, this);
                task.execute();
            } else {
                logoView.setImageBitmap(logo);
            }
        }
    }

    /**
     * Loads the background image in a separate thread.
     *
     */
    private class DownloadBackgroundTask extends AsyncTask<Object, Integer, Bitmap> {

        /**
         * Held until onPostExecute runs on the main thread and applies the result.
         */
        private View backgroundView;
        private Context context;

        public DownloadBackgroundTask(View backgroundView, Context context) {
            this.backgroundView = backgroundView;
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // Runs on a worker thread; the preferences come from the enclosing activity.
            return PreferencesUtil.getBackground(getSharedPreferences("preferences", Context.MODE_PRIVATE), context);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // On null the cache stays empty, so the next setContentView tries again, and this view
            // falls back to the gray background color.
            if (result != null) {
                background = new BitmapDrawable(result);
                backgroundView.setBackgroundDrawable(background);
            } else {
                backgroundView.setBackgroundColor(context.getResources().getColor(R.color.grayBackground));
            }
        }

    }

    /**
     * Loads the logo image in a separate thread.
     *
     */
    private class DownloadLogoTask extends AsyncTask<Object, Integer, Bitmap> {

        private ImageView logoView;
        private Context context;

        public DownloadLogoTask(ImageView logoView, Context context) {
            this.logoView = logoView;
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            return PreferencesUtil.getLogoNavigationBar(getSharedPreferences("preferences", Context.MODE_PRIVATE), context);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                // Only a loaded logo is cached and shown; on null the image view keeps whatever
                // the layout gave it.
                DeelautoActivity.logo = result;
                logoView.setImageBitmap(logo);
            }
        }

    }
}
