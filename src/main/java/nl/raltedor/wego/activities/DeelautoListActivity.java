/*
 * Gives list screens the same shared base as DeelautoActivity: a home, settings and logout menu, a
 * booking start-time toast on each resume, and background and logo images cached in static fields.
 * Those fields are shared by all instances of its subclasses, so the images load only once. A
 * static receiver, registered in onResume and unregistered in onPause, clears the caches when the
 * reset action is broadcast. Unlike that base, it builds its filter lazily in onResume. It logs
 * out by clearing the application object and turning off automatic login.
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
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.IntentUtil;
import nl.raltedor.wego.util.PreferencesUtil;
import nl.raltedor.wego.util.date.DateFormatter;

/**
 * Implements some functionality that all Deelauto standard list activities have in common.
 *
 */
public abstract class DeelautoListActivity extends TrackedActivity {
    private static final String LOG_TAG = "DeelautoListActivity";
	private static Bitmap logo;
	private static Drawable background;
	/**
	 * Created on the first onResume and reused by every later registration.
	 */
	private static IntentFilter filter;
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; other items return whatever the superclass gives.
        boolean retval = false;

        if ( item.getItemId() == R.id.menuItemHome ) {
        	IntentUtil.performGotoHome(this);
        	retval = true;
        } else if ( item.getItemId() == R.id.menuItemSettings) {
        	Intent newIntent = new Intent(this, PreferencesActivity.class);
    	    startActivity(newIntent);
    	    retval = true;        
        } else if ( item.getItemId() == R.id.menuItemLogout) {
        	
            ((WeGoApplication)getApplicationContext()).clear();
    		
    		// Automatic login is switched off and committed before LoginActivity starts.
    		SharedPreferences.Editor editor = getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
    		editor.putBoolean("paramLoginAutomatically", false);
    		editor.commit();

    		Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
    		// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing LoginActivity in the
    		// task instead of stacking a new one.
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
        inflater.inflate(R.menu.home_menu, menu);

        return true;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// The receiver is registered here and unregistered in onPause, as in DeelautoActivity.
    	if (filter == null) {
    		// Only the reset action matches, so the receiver gets no other broadcast.
    		filter = new IntentFilter("nl.raltedor.wego.APP_RESET");
    	}
    	registerReceiver(receiver, filter);

    	// The time frame is read after the check and shown as start and end in hours and minutes,
    	// e.g. 09:00 and 11:00.
    	if (BookingRequestBuilder.getInstance().isStartTimeInPast() ){
    		TimeFrame tf = BookingRequestBuilder.getInstance().getBookingRequest().getTimeFrame();
    		Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_timeframe_changed), DateFormatter.convertToString(tf.getStartDate(), "HH:mm"), DateFormatter.convertToString(tf.getEndDate(), "HH:mm")), Toast.LENGTH_LONG).show();
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	unregisterReceiver(receiver);
    }
 
	private static BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Clears both caches so the next setContentView loads them again; images already on
			// screen are not touched.
			logo = null;
			background = null;
		}
	};

	@Override
    public void setContentView(int layoutResID) {

		// An inflate failure or running out of memory finishes the activity and returns before any
		// view lookup.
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

    	View backgroundView = findViewById(R.id.backgroundView);
    	if (backgroundView != null) {
    		
    		// A background already set, e.g. by the layout, is kept.
    		if (backgroundView.getBackground() == null) {
    			
    			if(background == null) {
    				// The first layout that needs the background loads it off the main thread.
    				DownloadBackgroundTask task = new DownloadBackgroundTask(backgroundView, this);
    				task.execute();
    			} else {
    				backgroundView.setBackgroundDrawable(background);
    			}
    		}
    	}
	
	    ImageView logoView = (ImageView) findViewById(R.id.imageLogoView);
	    if(logoView !=null) {
		    // The logo uses the same cache-or-load path as the background.
		    if(logo == null) {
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
	private class DownloadBackgroundTask extends AsyncTask<Object, Integer, Bitmap>  {
		
		private View backgroundView;
		private Context context;
	
		public DownloadBackgroundTask(View backgroundView, Context context) {
			this.backgroundView = backgroundView;
			this.context = context;
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			// Runs on a worker thread with the enclosing activity's preferences.
			return PreferencesUtil.getBackground(getSharedPreferences("preferences", Context.MODE_PRIVATE), context);
		}
	
		@Override
		protected void onPostExecute(Bitmap result) {
            // On null the cache stays empty so a later layout retries, and this view gets the gray
            // background color.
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
            // Only a non-null logo is cached and shown.
            if (result != null) {
            	DeelautoListActivity.logo = result;
            	logoView.setImageBitmap(logo);
            }
		}
		
	}
}
