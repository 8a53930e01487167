/*
 * download records the url for each view and clears the view. Except in NO_ASYNC_TASK mode, it
 * fetches the image on an AsyncTask whose onPostExecute applies the bitmap. The WeakHashMap lets
 * views that are gone be garbage collected.
 */
package nl.raltedor.wego.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from the web into ImageViews. In mode CORRECT the image is loaded off the UI thread
 * and a view that was given a newer url meanwhile (a recycled list row) keeps only that newer one.
 * NO_DOWNLOADED_DRAWABLE loads off the UI thread without that check, NO_ASYNC_TASK loads on the
 * calling thread.
 */
public class ImageDownloader {
	private static final String LOG_TAG = "ImageDownloader";

	public enum Mode {
		NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT
	}

	private Mode mode = Mode.CORRECT;

	/**
	 * The url each view shows last; only touched on the UI thread.
	 */
	private Map<ImageView, String> latestUrls = new WeakHashMap<ImageView, String>();

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * A null url clears the view.
	 */
	public void download(final String url, final ImageView imageView) {
		// Recorded before anything else, so a later call for the same view replaces this url, and
		// in CORRECT mode the earlier task's result is dropped.
		latestUrls.put(imageView, url);
		// Clears the old picture at once, so a recycled view does not show another row's image
		// while the new one loads.
		imageView.setImageDrawable(null);
		if (url == null) {
			return;
		}
		if (mode == Mode.NO_ASYNC_TASK) {
			imageView.setImageBitmap(downloadBitmap(url));
			return;
		}
		new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {
				return downloadBitmap(params[0]);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// mode is read when the task ends, not when it starts. For example, if a view asks
				// for a and then b, a's task finds b stored and does nothing.
				if (mode != Mode.CORRECT || url.equals(latestUrls.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute(url);
	}

	private static Bitmap downloadBitmap(String url) {
		Log.d(LOG_TAG, "download " + url);
		try {
			InputStream in = new URL(url).openStream();
			try {
				// An undecodable stream gives null, and any exception also gives null, which
				// leaves the view empty.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "download " + url, e);
			return null;
		}
	}
}
