package nl.raltedor.wego.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver for GCM events. Hands each received intent to
 * {@link GCMIntentService} for processing.
 */
public class GCMReceiver extends BroadcastReceiver {
	// The LOG TAG
	private static final String LOG_TAG = "GCMReceiver";

	/**
	 * The service takes the wake lock before it starts, so the device stays awake after onReceive
	 * returns. The result is reported as RESULT_OK.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "(WeGo) in onReceive");
		GCMIntentService.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null /* data */, null /* extra */);		
	}
}
