/*
 * Searches places by text and opens the chosen place on a map. A query arrives as an ACTION_SEARCH
 * intent, either at creation or through onNewIntent; handleIntent clears the list, shows a spinner
 * and runs an autocomplete call in the background. The results fill the adapter with descriptions
 * and fill the references map with description-to-reference pairs. Tapping a row looks up its
 * reference by the shown text and passes it to GooglePlaceMapActivity.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoException;
import nl.raltedor.wego.service.GoogleService;
import nl.raltedor.wego.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPlaceActivity extends DeelautoListActivity {
	private static final String LOG_TAG = "SearchPlaceActivity";

	private ListView placesView;
	/**
	 * Each instance has its own, so the places shown match the references of this instance.
	 */
	private ArrayAdapter<String> adapter;
	private Activity currentActivity;
	private ProgressDialog progDialog;
	private SharedPreferences prefs;
	/**
	 * Maps each shown description to its place reference; when two places share a description, put
	 * keeps the later reference.
	 */
	private Map<String, String> references = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_places);

		prefs = getSharedPreferences("preferences", MODE_PRIVATE);
		tracker.trackPageView("/SearchPlaceActivity");

		currentActivity = this;

		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getString(R.string.spinner_retreiving_places));

		if (adapter == null) {
			adapter = new GooglePlacesAdapter(currentActivity,
					R.layout.google_place_row, new ArrayList<String>());
		}

		placesView = (ListView) findViewById(R.id.placesList);
		placesView.setAdapter(adapter);
		placesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				// The row's text is the key into references; a description that isn't in the map
				// yields a null reference.
				TextView pn = (TextView) view.findViewById(R.id.placeName);
				String item = pn.getText().toString();
				performReferenceInMap(references.get(item));
			}
		});

		Button searchButton = (Button) findViewById(R.id.buttonSearchPlaces);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens this app's search UI with no initial query, no app data and no global
				// search.
				currentActivity.startSearch(null, false, null, false);
			}
		});

		// A launch intent that already carries a query is handled first, and then the search UI is
		// opened.
		handleIntent(getIntent());
		startSearch(null, false, null, false);
	}

	@Override
	protected void onPause() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
		super.onPause();
	}

	private void performReferenceInMap(String googleReference) {
		Bundle params = new Bundle();
		params.putString("googleReference", googleReference);

		Intent newIntent = new Intent(this, GooglePlaceMapActivity.class);
		newIntent.putExtras(params);
		startActivity(newIntent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes later getIntent calls return this one.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		Log.d(LOG_TAG, "Handle intent with action " + intent.getAction());

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			progDialog.show();
			// Old places are cleared as soon as a new search starts, while references are cleared
			// only when results arrive.
			adapter.clear();

			AutocompleteTask task = new AutocompleteTask();
			task.execute(new String[] { query });
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Reports true only while the adapter holds no places, and it never calls the base
		// implementation.
		return adapter.isEmpty();
	}

	private class AutocompleteTask extends AsyncTask<String, Integer, JSONArray> {

		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray array = null;
			// A missing or blank query skips the service call and returns null, so the list stays
			// cleared.
			if (params.length > 0 && StringUtils.hasText(params[0])) {
				try {
					GoogleService googleService = GoogleService.getInstance(
							prefs, currentActivity);
					array = googleService.autocomplete(params[0]);
				} catch (WeGoException e) {
					// A service failure is logged, and the task then returns null.
					Log.e(LOG_TAG, "searchResources", e);
				}
			}
			return array;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			progDialog.cancel();
			// With a null result nothing is added, and references keep the pairs from the previous
			// search.
			if (result != null) {
				references.clear();
				for (int i = 0; i < result.length(); i++) {
					// An entry that lacks a description or a reference is skipped, and the
					// remaining entries still load.
					try {
						JSONObject place = result.getJSONObject(i);
						String description = place.getString("description");
						String reference = place.getString("reference");
						adapter.add(description);
						references.put(description, reference);
					} catch (JSONException e) {
						continue;
					}
				}
				Log.d(LOG_TAG, "Number of items " + adapter.getCount());
				// Called once the new places are in the adapter, so the empty-list check now
				// returns false.
				currentActivity.onSearchRequested();
			}
		}
	}

	/**
	 * Renders each place string into the placeName view of the given row layout.
	 */
	private class GooglePlacesAdapter extends ArrayAdapter<String> {

		private int textViewResourceId;
		private ArrayList<String> places;

		public GooglePlacesAdapter(Context context, int textViewResourceId,
				ArrayList<String> places) {
			super(context, textViewResourceId, places);

			this.textViewResourceId = textViewResourceId;
			this.places = places;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// A row is inflated only when no recycled view is passed in.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
			}

			String place = places.get(position);
			if (place != null) {

				TextView pn = (TextView) v.findViewById(R.id.placeName);
				if (pn != null) {
					pn.setText(place);
				}
			}

			return v;
		}

	}

}
