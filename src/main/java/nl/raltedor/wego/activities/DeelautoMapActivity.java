/*
 * Gives map screens the same home, settings and logout menu as the other activity bases. It also
 * runs an analytics tracker session for each activity's lifetime. The session starts in onCreate
 * with the project id from the application object. It ends in onDestroy, after pending hits are
 * dispatched.
 */
package nl.raltedor.wego.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.MapActivity;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.util.IntentUtil;

/**
 * Implements some functionality that all Deelauto standard map activities have in common.
 *
 */
public abstract class DeelautoMapActivity extends MapActivity {

	/**
	 * Assigned in onCreate and used again in onDestroy; subclasses can use it to track their own
	 * events.
	 */
	protected GoogleAnalyticsTracker tracker;
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; other items return the superclass result.
        boolean retval = false;

        if ( item.getItemId() == R.id.menuItemHome ) {
        	IntentUtil.performGotoHome(this);
        	retval = true;
        } else if ( item.getItemId() == R.id.menuItemSettings) {
        	Intent newIntent = new Intent(this, PreferencesActivity.class);
    	    startActivity(newIntent);
    	    retval = true;        
        } else if ( item.getItemId() == R.id.menuItemLogout) {
         	((WeGoApplication)getApplicationContext()).getBmuService().logout();

			Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing LoginActivity
			// instead of stacking a new one.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// get google analytics singleton
		tracker = GoogleAnalyticsTracker.getInstance();

		// start the tracker with a dispatch interval of 120 seconds
        tracker.startNewSession(((WeGoApplication)getApplicationContext()).getGAProjectId(), 120, this);
    }
    
    @Override
    protected void onDestroy() {
    	// ensure GA is stopped
 		tracker.dispatch();
 		// The session stops only after dispatch has sent the queued hits, and before
 		// super.onDestroy finishes teardown.
 		tracker.stopSession();
 		super.onDestroy();
    }

}
