/*
 * Shows a thank-you screen and, five seconds after it is created, hands control to
 * IntentUtil.performGotoHome. The background bitmap comes from PreferencesUtil.getBackgroundLogin,
 * which runs on a worker thread. The result is cached in a static field, so later instances reuse
 * it instead of loading it again. A receiver for the APP_RESET broadcast clears that cache.
 * onDestroy cancels the timer and unregisters the receiver that onCreate set up. An optional
 * button opens a configured web page.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import nl.raltedor.wego.R;
import nl.raltedor.wego.util.IntentUtil;
import nl.raltedor.wego.util.PreferencesUtil;
import nl.raltedor.wego.util.StringUtils;

public class RatingAndReviewThanksActivity extends DeelautoActivity {

	private static final String LOG_TAG = "RatingAndReviewThanksActivity";

	private Activity currentActivity;

	private LinearLayout backgroundView;
	/**
	 * Shared by every instance of this screen. It stays null until the first successful load and
	 * is set back to null by the APP_RESET broadcast, so the next screen loads it again.
	 */
	private static BitmapDrawable background = null;
	private SharedPreferences prefs;
	private BroadcastReceiver broadcastReceiver;
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating_and_review_thanks);

		currentActivity = this;

		tracker.trackPageView("/RatingAndReviewThanksActivity");

		backgroundView = (LinearLayout) findViewById(R.id.layoutReviewThanks);

		prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);

		// A background is loaded only when the layout has none of its own. The cached drawable is
		// reused if present; otherwise a download starts.
		if (backgroundView.getBackground() == null) {
			if (background == null) {
				DownloadBackgroundTask bTask = new DownloadBackgroundTask(
						backgroundView);
				bTask.execute();
			} else {
				backgroundView.setBackgroundDrawable(background);
			}
		}
		Button siteInfoButton = (Button) findViewById(R.id.buttonSiteInfo);
		// The listener is attached only when the button exists in the layout and the configured
		// URL string passes StringUtils.hasText. Otherwise the button does nothing.
		if (siteInfoButton != null
				&& StringUtils
						.hasText(getString(R.string.value_review_thanks_site_info))) {
			siteInfoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.value_review_thanks_site_info))));
				}
			});
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("nl.raltedor.wego.APP_RESET");

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Clears only the cached drawable; the background already on screen stays.
				RatingAndReviewThanksActivity.background = null;
			}
		};
		this.registerReceiver(broadcastReceiver, intentFilter);

		timer = new Timer();
		// The task runs once, 5000 ms after onCreate, on the Timer's own thread rather than the UI
		// thread.
		timer.schedule(new NextScreenTask(), 5000);
	}

	@Override
	protected void onDestroy() {
		// A screen the user left no longer goes home by itself.
		timer.cancel();
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private class NextScreenTask extends TimerTask {
		@Override
		public void run() {
			IntentUtil.performGotoHome(currentActivity);
		}
	}

	private class DownloadBackgroundTask extends
			AsyncTask<Object, Integer, Bitmap> {

		private LinearLayout linearLayout;

		public DownloadBackgroundTask(LinearLayout linearLayout) {
			this.linearLayout = linearLayout;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			// Runs on the worker thread and reads the shared preferences opened in onCreate.
			return PreferencesUtil.getBackgroundLogin(prefs, currentActivity);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap leaves both the view and the cache unchanged, so the next onCreate
			// tries again.
			if (result != null) {
				background = new BitmapDrawable(result);
				linearLayout.setBackgroundDrawable(background);
				Log.d(LOG_TAG, "Background set");
			}
		}
	}
}
