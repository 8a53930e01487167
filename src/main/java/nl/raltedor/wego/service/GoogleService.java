/*
 * Forwards place search, place details and autocomplete queries to a GoogleCommunicator, which is
 * fetched on first use. One shared instance is created lazily, and it keeps the preferences and
 * context from the first getInstance call; the arguments of later calls are ignored.
 */
package nl.raltedor.wego.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import nl.raltedor.wego.WeGoException;
import nl.raltedor.wego.communication.GoogleCommunicator;
import nl.raltedor.wego.model.GooglePlace;

import org.json.JSONArray;

public final class GoogleService {

	private GoogleCommunicator communicator;
	private SharedPreferences prefs;
	private Context context;

	private static GoogleService instance;

	private GoogleService(SharedPreferences prefs, Context context) {
		this.prefs = prefs;
		this.context = context;
	}

	public JSONArray placeSearch(Location location, int radius, String placeType) throws WeGoException {
		return getCommunicator().placeSearch(location, radius, placeType);
	}

	public GooglePlace placeDetails(String requestData) throws WeGoException {
		return getCommunicator().placeDetails(requestData);
	}

	public JSONArray autocomplete(String query) throws WeGoException {
		return getCommunicator().autocomplete(query);
	}

	public static synchronized GoogleService getInstance(SharedPreferences prefs, Context context) {
		if (instance == null) {
			instance = new GoogleService(prefs, context);
		}

		return instance;
	}

	/**
	 * The communicator is looked up on the first query, not in the constructor.
	 */
	private GoogleCommunicator getCommunicator() {
		if (communicator == null) {
			communicator = GoogleCommunicator.getInstance(prefs, context);
		}

		return communicator;
	}
}
