/*
 * Hands each received broadcast to GCMIntentService, which takes a wake lock before starting, and
 * then reports success to the sender.
 */
package nl.raltedor.wego.suzuki.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMReceiver
	extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMIntentService.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
	}
}
