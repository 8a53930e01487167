/*
 * Every call goes through doRequest, which builds the query url, runs a blocking HTTP GET and
 * parses the body as JSON, so callers must keep these methods off the UI thread. Each public
 * method then picks one member of the answer. Any network, encoding or parse failure is rethrown
 * as WeGoException with its cause.
 */
package nl.raltedor.wego.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.net.URLEncoder;

import nl.raltedor.wego.WeGoException;
import nl.raltedor.wego.model.GooglePlace;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Google Places web service. A status other than OK or ZERO_RESULTS is thrown as a
 * WeGoException carrying that status.
 */
public class GoogleCommunicator {
	private static final String LOG_TAG = "GoogleCommunicator";
	/**
	 * Read from a system property so the host can be changed; the public service is the default.
	 */
	public static final String PLACES_URI = System.getProperty("wego.places.url",
			"https://maps.googleapis.com/maps/api/place");
	/**
	 * The project holds no Places key; a key for the device build goes here.
	 */
	private static final String API_KEY = "";

	private static GoogleCommunicator instance;

	private GoogleCommunicator() {
	}

	/**
	 * Lazily creates the one shared instance; it is synchronized so that two threads cannot create
	 * two.
	 */
	public static synchronized GoogleCommunicator getInstance(SharedPreferences prefs, Context context) {
		if (instance == null) {
			instance = new GoogleCommunicator();
		}
		return instance;
	}

	/**
	 * Predictions with description and reference; null when none.
	 */
	public JSONArray autocomplete(String input) throws WeGoException {
		return doRequest("autocomplete", "input", input).optJSONArray("predictions");
	}

	/**
	 * The place with its location; null when the reference found nothing.
	 */
	public GooglePlace placeDetails(String reference) throws WeGoException {
		JSONObject result = doRequest("details", "reference", reference).optJSONObject("result");
		if (result == null) {
			return null;
		}
		try {
			// A result without geometry.location, lat or lng throws JSONException, which is
			// rethrown as WeGoException.
			JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
			Location l = new Location("Google");
			l.setLatitude(location.getDouble("lat"));
			l.setLongitude(location.getDouble("lng"));
			return new GooglePlace(l);
		} catch (JSONException e) {
			throw new WeGoException(e.getMessage(), e);
		}
	}

	/**
	 * Places of the given type within radius meters of location; null when none.
	 */
	public JSONArray placeSearch(Location location, int radius, String type) throws WeGoException {
		// The location is sent as "lat,lng", e.g. "52.37,4.89", and the radius as a decimal
		// string.
		return doRequest("nearbysearch", "location", location.getLatitude() + "," + location.getLongitude(),
				"radius", "" + radius, "types", type).optJSONArray("results");
	}

	/**
	 * params are name, value pairs; the values are url encoded.
	 */
	private JSONObject doRequest(String service, String... params) throws WeGoException {
		JSONObject json;
		try {
			StringBuffer url = new StringBuffer(PLACES_URI + "/" + service + "/json?");
			// Steps two at a time: params[i] is the name and params[i + 1] its value, so params
			// must come in pairs.
			for (int i = 0; i < params.length; i += 2) {
				url.append(params[i] + "=" + URLEncoder.encode(params[i + 1], "UTF-8") + "&");
			}
			// The fixed parameters go last, after the loop's trailing &. For example, nearbysearch
			// gives .../nearbysearch/json?location=...&radius=500&types=...&sensor=true&key=...
			url.append("sensor=true&key=" + API_KEY);
			Log.d(LOG_TAG, url.toString());
			json = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url.toString()))
					.getEntity(), "UTF-8"));
		} catch (Exception e) {
			throw new WeGoException(e.getMessage(), e);
		}
		String status = json.optString("status");
		// ZERO_RESULTS is not an error. It passes through like OK and the caller's opt lookup
		// reads what is there.
		if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
			throw new WeGoException(status);
		}
		return json;
	}
}
