/*
 * Holds only the Location that GoogleCommunicator.placeDetails builds from a result's geometry.
 */
package nl.raltedor.wego.model;

import android.location.Location;

/**
 * A place found by the Google Places web service.
 */
public class GooglePlace {

	private Location location;

	public GooglePlace(Location location) {
		this.location = location;
	}

	public final Location getLocation() {
		return location;
	}
}
