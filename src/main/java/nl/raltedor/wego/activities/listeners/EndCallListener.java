/*
 * Phone-state listener that closes the activity passed at construction once a call goes off-hook,
 * and only logs the ringing and idle states.
 */
package nl.raltedor.wego.activities.listeners;

import android.app.Activity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class EndCallListener extends PhoneStateListener
{
	private static final String LOG_TAG = "EndCallListener";

	private Activity activity;

	public EndCallListener( final Activity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onCallStateChanged( int state, String incomingNumber )
	{
		if( TelephonyManager.CALL_STATE_RINGING == state )
		{
			Log.i( EndCallListener.LOG_TAG, "RINGING, number: " + incomingNumber );
		}

		if( TelephonyManager.CALL_STATE_OFFHOOK == state )
		{
			Log.i( EndCallListener.LOG_TAG, "OFFHOOK" );
			// Off-hook covers both answering and placing a call, so either one ends the activity.
			activity.finish();
		}

		if( TelephonyManager.CALL_STATE_IDLE == state )
		{
			Log.i( EndCallListener.LOG_TAG, "IDLE" );
		}
	}
}
