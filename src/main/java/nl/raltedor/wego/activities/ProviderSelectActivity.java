/*
 * Asks the user for a provider id and, on a button press, fetches that provider's preferences off
 * the main thread while a spinner shows. A successful result is saved into the private
 * "preferences" store, and a lookup that throws shows an alert. In every case the task then starts
 * LoginActivity.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import nl.raltedor.wego.R;
import nl.raltedor.wego.communication.WennetCommunicator;
import nl.raltedor.wego.model.ProviderPreferences;
import nl.raltedor.wego.util.AlertDialogManager;
import nl.raltedor.wego.util.PreferencesUtil;

public class ProviderSelectActivity extends Activity {

	private Context currentActivity;
	private ProgressDialog progDialog;
	private EditText providerIdText;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.provider_layout);
		prefs = getSharedPreferences("preferences",
				Context.MODE_PRIVATE);

		currentActivity = this;
		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getString(R.string.spinner_message_retreiving_data));

		providerIdText = (EditText) this
				.findViewById(R.id.text_edit_provider_id);

		Button selectProviderButton = (Button) this
				.findViewById(R.id.button_select_provider);

		selectProviderButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				performGetPreferences(providerIdText.getText().toString());
			}
		});

	}
	
	private void performLogin() {
		startActivity( new Intent(this, LoginActivity.class));
	}

	private void performGetPreferences(final String providerId) {
		// The spinner is shown here and cancelled in onPostExecute, whatever the outcome.
		progDialog.show();
		
		GetPreferencesTask task = new GetPreferencesTask();
		task.execute(providerId);

	}

	private class GetPreferencesTask extends
			AsyncTask<String, Integer, ProviderPreferences> {

		/**
		 * Set on the background thread only when the lookup throws, and read in onPostExecute,
		 * which runs after doInBackground.
		 */
		private String error;

		@Override
		protected ProviderPreferences doInBackground(String... params) {
			ProviderPreferences retval = null;
			try {
				// commmunicate with wennet
				retval = WennetCommunicator.getInstance(prefs, currentActivity).getPreferences(
						params[0]);
			} catch (Exception e) {
				// Any exception is caught here. Its text only serves as a flag that the lookup
				// failed and is never shown; toString is never null, unlike the message.
				error = e.toString();
			}
			return retval;
		}

		@Override
		protected void onPostExecute(ProviderPreferences result) {
			progDialog.cancel();
			// When the communicator returns null without throwing, there is no result and no
			// error, so no alert is shown.
			if (result != null) {
				PreferencesUtil.save(prefs, result, currentActivity);
			} else {
				if (error != null) {
					AlertDialogManager.showAlertDialog(currentActivity,
							getString(R.string.alert_error_provider_id_title), getString(R.string.alert_error_provider_id_message));
				}
			}
			// Runs after both success and failure, so the user reaches the login screen even when
			// the provider lookup failed.
			performLogin();
		}
	}
}
