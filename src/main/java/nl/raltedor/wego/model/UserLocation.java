/*
 * Pairs an Android Location with a Calendar timestamp; both are set once in the constructor, with
 * no setters and no null checks.
 */
package nl.raltedor.wego.model;

import android.location.Location;

import java.util.Calendar;

public class UserLocation {

	private Calendar timestamp;

	private Location location;

	public UserLocation(Calendar timestamp, Location location) {
		this.timestamp = timestamp;
		this.location = location;
	}

	public final Calendar getTimestamp() {
		return timestamp;
	}

	public final Location getLocation() {
		return location;
	}
}
