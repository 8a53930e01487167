/*
 * A single instance per process, bound to the application context, loads both lists from the
 * "persistency" preferences file when it is created and keeps them in memory. Every change method
 * edits its in-memory list and then calls save, which rewrites both keys in full, so the stored
 * JSON matches the lists after each change. All public methods are synchronized on the instance,
 * so changes from different threads do not interleave.
 */
package nl.raltedor.wego.persistency;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import nl.raltedor.wego.model.UserLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the favourite cars and the user locations not yet published, as JSON in the app's
 * SharedPreferences, so both survive a restart.
 */
public class DeelautoPersistencyManager {
	private static final String LOG_TAG = "DeelautoPersistencyManager";
	private static final String FAVORITE_CARS = "favoriteCars";
	private static final String USER_LOCATIONS = "userLocations";

	private static DeelautoPersistencyManager instance;

	private SharedPreferences prefs;
	private List<Integer> favoriteCars = new ArrayList<Integer>();
	private List<UserLocation> userLocations = new ArrayList<UserLocation>();

	private DeelautoPersistencyManager(Context context) {
		prefs = context.getSharedPreferences("persistency", Context.MODE_PRIVATE);
		try {
			// A missing key reads as an empty array, so the first start loads nothing.
			JSONArray cars = new JSONArray(prefs.getString(FAVORITE_CARS, "[]"));
			for (int i = 0; i < cars.length(); i++) {
				favoriteCars.add(cars.getInt(i));
			}
			JSONArray locations = new JSONArray(prefs.getString(USER_LOCATIONS, "[]"));
			for (int i = 0; i < locations.length(); i++) {
				JSONObject json = locations.getJSONObject(i);
				Calendar timestamp = new GregorianCalendar();
				timestamp.setTimeInMillis(json.getLong("time"));
				Location location = new Location("stored");
				location.setLatitude(json.getDouble("lat"));
				location.setLongitude(json.getDouble("lng"));
				userLocations.add(new UserLocation(timestamp, location));
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	public static synchronized DeelautoPersistencyManager getInstance(Context context) {
		if (instance == null) {
			// The application context outlives any activity, so the singleton never holds on to a
			// screen.
			instance = new DeelautoPersistencyManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized List<Integer> getFavoriteCars() {
		// Returns a copy, so callers cannot change the list without going through save.
		return new ArrayList<Integer>(favoriteCars);
	}

	public synchronized boolean isFavoriteCar(int resourceId) {
		return favoriteCars.contains(resourceId);
	}

	public synchronized void addFavoriteCar(int resourceId) {
		// Duplicates are not checked: adding an id twice stores it twice, and removeFavoriteCar
		// then removes only one of them.
		favoriteCars.add(resourceId);
		save();
	}

	public synchronized void removeFavoriteCar(int resourceId) {
		// Integer.valueOf selects remove(Object); remove(int) would treat resourceId as a list
		// index.
		favoriteCars.remove(Integer.valueOf(resourceId));
		save();
	}

	/**
	 * A copy, so the caller may remove entries while looping over it.
	 */
	public synchronized List<UserLocation> getUserLocations() {
		return new ArrayList<UserLocation>(userLocations);
	}

	public synchronized void addUserLocation(UserLocation userLocation) {
		userLocations.add(userLocation);
		save();
	}

	public synchronized void remove(UserLocation userLocation) {
		userLocations.remove(userLocation);
		save();
	}

	public synchronized void removeAllUserLocations() {
		userLocations.clear();
		save();
	}

	private void save() {
		JSONArray locations = new JSONArray();
		try {
			for (UserLocation ul : userLocations) {
				// Each entry becomes {"time": millis, "lat": .., "lng": ..}, the same keys the
				// constructor reads back.
				locations.put(new JSONObject().put("time", ul.getTimestamp().getTimeInMillis())
						.put("lat", ul.getLocation().getLatitude()).put("lng", ul.getLocation().getLongitude()));
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		Log.d(LOG_TAG, "save " + favoriteCars.size() + " favorites, " + userLocations.size() + " locations");
		// A single editor stores both keys together, and commit writes them synchronously.
		prefs.edit().putString(FAVORITE_CARS, new JSONArray(favoriteCars).toString())
				.putString(USER_LOCATIONS, locations.toString()).commit();
	}
}
