/*
 * Base screen that loads a list of search results in the background and shows them in a list.
 * Subclasses supply getFreeResources, which runs off the UI thread with the shared preferences.
 * onCreate shows a spinner and starts the download, and onPostExecute binds the results and closes
 * the spinner.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.activities.adapters.SearchResultAdapter;
import nl.raltedor.wego.model.SearchResult;

public abstract class ResourcesListActivity extends DeelautoActivity {

	private static final String LOG_TAG = "ResourcesListActivity";

	private SearchResultAdapter adapter;
	private ListView resourcesTable;
	private ProgressDialog progDialog;
	private SharedPreferences prefs;
	private Activity currentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_location);
		tracker.trackPageView("/ResourcesListActivity");

		currentActivity = this;
		// Read on the background thread by getFreeResources.
		prefs = getSharedPreferences("preferences", MODE_PRIVATE);

		resourcesTable = (ListView) findViewById(R.id.resources_home_location_table);

		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getString(R.string.spinner_retreiving_resources));
		progDialog.show();

		DownloadResourcesTask task = new DownloadResourcesTask();
		task.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	/**
	 * Called from doInBackground on a worker thread, so it must not touch views; a null return is
	 * shown as an empty list.
	 */
	abstract List<SearchResult> getFreeResources(
			SharedPreferences prefs);

	private class DownloadResourcesTask extends
			AsyncTask<Object, Integer, List<SearchResult>> {

		@Override
		protected List<SearchResult> doInBackground(Object... params) {
			return getFreeResources(prefs);
		}

		@Override
		protected void onPostExecute(List<SearchResult> list) {
			adapter = new SearchResultAdapter(currentActivity,
					R.layout.resource_row, list == null ? new ArrayList<SearchResult>() : list);
			resourcesTable.setAdapter(adapter);

			// The spinner closes only after the adapter has been set.
			progDialog.cancel();
		}
	}

}
