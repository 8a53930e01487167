/*
 * Builds an alert dialog from the launching intent's "message" extra and finishes the activity
 * when the dialog is dismissed, so the OK button, the back key or a cancel all close the screen.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import nl.raltedor.wego.R;

/**
 * Shows the "message" extra of a notification in a dialog over a transparent screen, which closes
 * with the dialog.
 */
public class ShowNotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.notification_alert_title)
				.setMessage(getIntent().getStringExtra("message")).setPositiveButton(android.R.string.ok, null)
				.create();
		// Without this listener the empty activity would stay on screen after the dialog closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}
}
