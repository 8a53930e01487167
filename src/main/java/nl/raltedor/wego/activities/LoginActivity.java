/*
 * Login screen that fills in saved credentials, runs the login off the UI thread behind a spinner,
 * and on success opens the application's main activity, first asking which role to use if the user
 * has more than one. The logo and background bitmaps are loaded once and kept in static fields for
 * later instances, until an APP_RESET broadcast clears them. Vertical swipes flip between two
 * screens when the explore screen is on. A web view toggles between a renter page and an owner
 * page, and the join button opens the registration link that matches the page shown. The
 * application state is cleared in both onCreate and onResume.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.provider.Provider;
import nl.raltedor.wego.util.PreferencesUtil;
import nl.raltedor.wego.util.StringUtils;

public class LoginActivity extends Activity implements View.OnTouchListener {

	private static final String LOG_TAG = "LoginActivity";

	private SharedPreferences prefs;
	private EditText loginNameText;
	private EditText passwordText;
	private GoogleAnalyticsTracker tracker;
	private BroadcastReceiver receiver;

	private LinearLayout layMain;
	/**
	 * Y of the last touch down, compared with the Y of the touch up to tell a swipe's direction.
	 */
	private float downYValue;
	/**
	 * Index of the ViewFlipper child shown: 0 or 1.
	 */
	private int currentScreen;

	/**
	 * Static, so the downloaded images outlive this activity and are reused by the next one.
	 */
	private static BitmapDrawable background;
	private static Bitmap logo;

	/**
	 * 0 while Huurders.html is shown and 1 while Verhuurders.html is; it picks which registration
	 * link the join button opens.
	 */
	private int currentWebpage;

	private ProgressDialog progDialog;

	private WebView wVHuurdersVerhuurders;

	/**
	 * Used as the Context by the download tasks and by the role dialog.
	 */
	private Activity currentActivity;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		currentActivity = this;
		prefs = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		tracker = GoogleAnalyticsTracker.getInstance();
		// 120 is passed as the tracker's dispatch period.
		tracker.startNewSession(((WeGoApplication) getApplicationContext()).getGAProjectId(), 120, this);
		tracker.trackPageView("/LoginActivity");

		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getString(R.string.spinner_message_logging_in));
		// Not cancelable, so the user cannot close it while logging in; only the login result or
		// onPause closes it.
		progDialog.setCancelable(false);

		currentScreen = 0;

		// onTouch is registered only here, so layMain is set whenever onTouch runs.
		if(PreferencesUtil.showExploreScreen(prefs)) {
			layMain = (LinearLayout) findViewById(R.id.Container);
			layMain.setOnTouchListener(this);
		}

		loginNameText = (EditText) findViewById(R.id.loginNameText);
		passwordText = (EditText) findViewById(R.id.passwordText);

		// logo
		ImageView logoView = (ImageView) findViewById(R.id.imageLogoView);
		// A logo already cached by an earlier instance is shown at once; otherwise it is loaded in
		// the background.
		if(logo == null) {
			DownloadLogoTask task = new DownloadLogoTask(logoView);
			task.execute();
		} else {
			logoView.setImageBitmap(logo);
		}

		// background
		LinearLayout backgroundView = (LinearLayout) findViewById(R.id.imageViewBackgroundLogin);
		if(background == null) {
			DownloadBackgroundTask bTask = new DownloadBackgroundTask(backgroundView);
			bTask.execute();
		} else {
			backgroundView.setBackgroundDrawable(background);
		}

		// listen for this broadcast intent
		IntentFilter filter = new IntentFilter();
		// On this broadcast the cached images are dropped, so the next onCreate loads them again.
		filter.addAction("nl.raltedor.wego.APP_RESET");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				LoginActivity.logo = null;
				LoginActivity.background = null;
			}
		};
		this.registerReceiver(receiver, filter);

		wVHuurdersVerhuurders = (WebView) findViewById(R.id.wVHuurdersVerhuurders);
		wVHuurdersVerhuurders.loadUrl("file:///android_asset/Huurders.html");
		currentWebpage = 0;

		// while we are here, reset the singleton !
		((WeGoApplication) this.getApplicationContext()).clear();

		// reuse login data, put in editfields
		if(prefs.getBoolean("paramRememberMe", true)) {
			loginNameText.setText(prefs.getString("paramLoginEmailAddress", null));
			passwordText.setText(prefs.getString("paramLoginPassword", null));
		}

		boolean isWeGo = PreferencesUtil.isWeGo(prefs);

		View exploreWeGoLayout = findViewById(R.id.exploreWeGoLayout);
		// INVISIBLE hides the layout but keeps its space.
		exploreWeGoLayout.setVisibility(isWeGo ? View.VISIBLE : View.INVISIBLE);

		Button notRegisteredButton = (Button) findViewById(R.id.buttonNotRegistered);
		notRegisteredButton.setVisibility(isWeGo ? View.VISIBLE : View.INVISIBLE);
		notRegisteredButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Provider.urlRegister())));
			}
		});

		Button passwordForgottenButton = (Button) findViewById(R.id.buttonPasswordForgotten);
		passwordForgottenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Provider.urlPasswordForgotten())));
			}
		});

		Button appInfoButton = (Button) findViewById(R.id.buttonInfo);
		appInfoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				startInfoView();
			}
		});

		Button wordLidButton = (Button) findViewById(R.id.buttonWordLid);
		wordLidButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Renter page shown: opens the driver registration; otherwise opens the owner
				// registration.
				if(currentWebpage == 0) {
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Provider.urlRegisterDriver())));
				} else {
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Provider.urlRegisterOwner())));
				}
			}
		});

		Button loginButton = (Button) findViewById(R.id.buttonLogin);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Only the login name must have text; an empty password is still sent.
				if(StringUtils.hasText(loginNameText.getText().toString())) {
					login();
				}
			}
		});

		Button huurderVerhuurder = (Button) findViewById(R.id.buttonHuurderVerhuurder);
		huurderVerhuurder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				HuurderVerhuurderSwitch();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissed so the dialog is not left attached to a paused screen; the login result later
		// cancels it again.
		if(progDialog != null) {
			progDialog.dismiss();
		}
	}

	/**
	 * Clears the application state each time the screen comes back into view, such as on returning
	 * from the main activity, not only at creation.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((WeGoApplication) this.getApplicationContext()).clear();
	}

	private void login() {
		// Shown before the task starts and closed by the task's onPostExecute.
		progDialog.show();
		LoginTask loginTask = new LoginTask();
		// a new instance every time: an AsyncTask can only be executed once
		loginTask.execute();
	}

	/**
	 * Called when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		// The reset receiver registered in onCreate stays until the screen is gone. Nulled after
		// unregistering, because unregistering a receiver that is not registered throws.
		if(receiver != null) {
			this.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
		// Ends the analytics session begun in onCreate.
		tracker.stopSession();
	}

	/**
	 * Called on clicking Info button
	 */
	private void startInfoView() {
		startActivity(new Intent(this, DisclaimerActivity.class));
	}

	/**
	 * Called after a successful login
	 */
	private void startMainActivity() {
		startActivity(new Intent(this, ((WeGoApplication) getApplicationContext()).getMainActivity()));
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		// A swipe up on screen 0 shows the next child, and a swipe down on screen 1 shows the
		// previous one. For example, a touch down at 400 and up at 150 is a swipe up and moves to
		// screen 1.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downYValue = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float currentY = event.getY();
			if(currentScreen == 1) {
				if(downYValue < currentY) {
					ViewFlipper vf = (ViewFlipper) findViewById(R.id.ViewFlipperLogin);
					vf.setInAnimation(layMain.getContext(), R.anim.push_down_in);
					vf.setOutAnimation(layMain.getContext(), R.anim.push_down_out);
					vf.showPrevious();
					currentScreen = 0;
				}
			} else if(currentScreen == 0) {
				if(downYValue > currentY) {
					ViewFlipper vf = (ViewFlipper) findViewById(R.id.ViewFlipperLogin);
					vf.setInAnimation(layMain.getContext(), R.anim.push_up_in);
					vf.setOutAnimation(layMain.getContext(), R.anim.push_up_out);
					vf.showNext();
					currentScreen = 1;
				}
			}
			break;
		}
		// The touch is always consumed; returning false on ACTION_DOWN would stop the later
		// ACTION_UP from arriving.
		return true;
	}

	/**
	 * Flips the page, the button's image and currentWebpage together, so the three stay in step.
	 */
	private void HuurderVerhuurderSwitch() {
		Button buttonHuurderVerhuurder = (Button) findViewById(R.id.buttonHuurderVerhuurder);
		if(currentWebpage == 0) {
			wVHuurdersVerhuurders.loadUrl("file:///android_asset/Verhuurders.html");
			buttonHuurderVerhuurder.setBackgroundResource(R.drawable.verhuurder_huurder_button);
			currentWebpage = 1;
		} else if(currentWebpage == 1) {
			wVHuurdersVerhuurders.loadUrl("file:///android_asset/Huurders.html");
			buttonHuurderVerhuurder.setBackgroundResource(R.drawable.huurder_verhuurder_button);
			currentWebpage = 0;
		}
	}

	/**
	 * Loads the login background through PreferencesUtil; a null result leaves the layout as it is
	 * and the cache empty, so the next onCreate tries again.
	 */
	private class DownloadBackgroundTask extends AsyncTask<Object, Integer, Bitmap> {

		private LinearLayout linearLayout;

		public DownloadBackgroundTask(final LinearLayout linearLayout) {
			this.linearLayout = linearLayout;
		}

		@Override
		protected Bitmap doInBackground(final Object... params) {
			return PreferencesUtil.getBackgroundLogin(prefs, currentActivity);
		}

		@Override
		protected void onPostExecute(final Bitmap result) {

			if(result != null) {
				background = new BitmapDrawable(result);
				linearLayout.setBackgroundDrawable(background);
				Log.d(LOG_TAG, "Background set");
			}
		}
	}

	/**
	 * Loads the logo the same way; only a non-null bitmap is cached and shown.
	 */
	private class DownloadLogoTask extends AsyncTask<Object, Integer, Bitmap> {

		private ImageView imageView;

		public DownloadLogoTask(final ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(final Object... params) {
			return PreferencesUtil.getLogoNavigationBar(prefs, currentActivity);
		}

		@Override
		protected void onPostExecute(final Bitmap result) {

			if(result != null) {
				logo = result;
				imageView.setImageBitmap(logo);
			}
		}
	}

	public class LoginTask extends AsyncTask<Object, Integer, Boolean> {

		/**
		 * Message of any exception thrown by the login call; written in doInBackground and read in
		 * onPostExecute, which runs after it.
		 */
		private String error;

		@Override
		protected Boolean doInBackground(final Object... params) {
			// Stays false when the login call throws.
			boolean retval = false;
			try {
				retval = ((WeGoApplication) getApplicationContext()).getBmuService().login(loginNameText.getText().toString(), passwordText.getText().toString());
			} catch(Exception e) {
				error = e.getMessage();
			}
			return retval;
		}

		/**
		 * Be sure to call dialog.cancel() !!!
		 */
		@Override
		protected void onPostExecute(final Boolean result) {

			// Cancelled before the branch, so the spinner closes on success and on failure alike.
			progDialog.cancel();

			if(result) {
				// more than one role? Let him/her pick
				if(((WeGoApplication) getApplicationContext()).getBmuService().getUser().hasMultipleRoles()) {
					// The dialog cannot be cancelled, so the user must pick a role before going
					// on.
					Log.d(LOG_TAG, "Multiple roles for user");

					final List<String> options = new ArrayList<String>();
					options.add(getString(R.string.option_driver));
					options.add(getString(R.string.option_owner));
					AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
					builder.setCancelable(false);
					builder.setTitle(getString(R.string.dialog_choose_role));

					builder.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int item) {
							// Item indexes follow the order of options: 0 is driver, so the owner
							// role is cleared, and 1 is owner, so the driver role is cleared.
							switch(item) {
							case 0:
								((WeGoApplication) getApplicationContext()).getBmuService().getUser().setOwnerRole(null);
								// launch activity
								startMainActivity();
								break;
							case 1:
								((WeGoApplication) getApplicationContext()).getBmuService().getUser().setDriverRole(null);
								// launch activity
								startMainActivity();
								break;
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else { // or not
					// launch activity
					startMainActivity();
				}
			} else {
				// Shows the stored exception message and clears the password so it must be typed
				// again.
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				passwordText.setText(null);
			}
		}
	}
}
