/*
 * Shows a long toast built from the alert_error_message format, filled first with the "message"
 * extra and then the "messageId" extra; both extras must be present in the broadcast.
 */
package nl.raltedor.wego.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import nl.raltedor.wego.R;

public class ErrorMessageReceiver extends BroadcastReceiver {

	public static final String MESSAGE_TAG = "message";
	public static final String MESSAGE_ID_TAG = "messageId";

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();

		Toast.makeText(
				context,
				String.format(context.getString(R.string.alert_error_message),
						bundle.get(MESSAGE_TAG).toString(), bundle.get(
								MESSAGE_ID_TAG).toString()), Toast.LENGTH_LONG)
				.show();

	}

}
