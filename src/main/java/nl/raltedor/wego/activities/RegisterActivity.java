/*
 * Lets a user subscribe with an email address, go on to the driver licence screen, open a deposit
 * payment page or call the provider. Subscribing and the driver licence step both need email text
 * that passes StringUtils.hasText; otherwise a toast asks for it. The subscription call goes to
 * the application's getBmuService() inside an AsyncTask, with a spinner shown before it starts and
 * hidden once it returns. The deposit URL and phone number both come from Provider.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.provider.Provider;
import nl.raltedor.wego.util.StringUtils;

public class RegisterActivity extends Activity {

	private ProgressDialog progDialog;
	private Activity currentActivity;
	private EditText emailAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		currentActivity = this;
		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The register handler overwrites this text with an address-formatted message before the
		// dialog is shown.
		progDialog.setMessage(getString(R.string.spinner_txt_subscribe_user));

		emailAddress = (EditText) findViewById(R.id.textEmailAddress);

		Button registerButton = (Button) findViewById(R.id.buttonRegister);
		registerButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Declared final so onPostExecute can put the same address into the success toast.
				final String address = emailAddress.getText().toString();
				if (StringUtils.hasText(address)) {

					// The resource string is used as a format pattern, with the typed address as
					// its only argument.
					progDialog.setMessage(String.format(
							getString(R.string.spinner_txt_subscribe_user),
							address));

					progDialog.show();

					// Runs off the UI thread while the dialog shows. When it returns false no
					// message is shown and only the dialog is hidden.
					new AsyncTask<String, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(String... params) {
							return ((WeGoApplication) getApplicationContext())
									.getBmuService().subscribe(params[0]);
						}

						@Override
						protected void onPostExecute(Boolean success) {
							if (success) {
								Toast.makeText(
										getApplicationContext(),
										String.format(
												currentActivity
														.getString(R.string.message_registered_succesfully),
												address), Toast.LENGTH_LONG).show();
							}

							// hide() keeps the dialog object, so the same instance can be shown
							// again on the next tap.
							progDialog.hide();
						}
					}.execute(address);

				} else {
					Toast.makeText(
							getApplicationContext(),
							currentActivity
									.getString(R.string.message_emailaddress_fillin),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		Button sendDriverLicenseButton = (Button) findViewById(R.id.buttonSendDriverLicense);
		sendDriverLicenseButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				String address = emailAddress.getText().toString();
				if (StringUtils.hasText(address)) {
					Bundle b = new Bundle();
					// The text is read from the field again and passed in the extras under the key
					// "emailAddress".
					b.putString("emailAddress", emailAddress.getText()
							.toString());

					Intent newIntent = new Intent(currentActivity,
							DriverLicenseActivity.class);
					newIntent.putExtras(b);
					startActivity(newIntent);
				} else {
					Toast.makeText(
							getApplicationContext(),
							currentActivity
									.getString(R.string.message_emailaddress_fillin),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		Button payDepositButton = (Button) findViewById(R.id.buttonPayDeposit);
		payDepositButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the provider's deposit URL in whatever app handles ACTION_VIEW for it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(Provider.urlPaymentDeposit())));
			}
		});

		Button callButton = (Button) findViewById(R.id.buttonCallProvider);
		callButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number is prefixed with "tel:". With ACTION_CALL, Android places the call
				// directly instead of opening the dialer, which requires the CALL_PHONE
				// permission.
				String uri = "tel:" + Provider.phoneNumber();
				Intent callIntent = new Intent(Intent.ACTION_CALL,
						Uri.parse(uri));
				startActivity(callIntent);
			}
		});

	}

}
