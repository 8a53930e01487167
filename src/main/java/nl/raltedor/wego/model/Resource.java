/*
 * Mutable bean in which only id is fixed at construction. Every other field starts unset, as null
 * or 0, and is filled through its setter. toString lists every field for logging.
 */
package nl.raltedor.wego.model;

import android.location.Location;

/**
 * A bookable resource. location is its home location, actualLocation the last reported one.
 */
public class Resource {

	/**
	 * The only field set by the constructor and the only one without a setter, so it identifies
	 * the resource for the object's whole life.
	 */
	private int id;
	private String alias;
	private String locationText;
	private Location location;
	private Location actualLocation;
	private String notes;
	private float hourRate;

	public Resource(int id) {
		this.id = id;
	}

	public final int getId() {
		return id;
	}

	public final String getAlias() {
		return alias;
	}

	public final void setAlias(String alias) {
		this.alias = alias;
	}

	public final String getLocationText() {
		return locationText;
	}

	public final void setLocationText(String locationText) {
		this.locationText = locationText;
	}

	public final Location getLocation() {
		return location;
	}

	public final void setLocation(Location location) {
		this.location = location;
	}

	public final Location getActualLocation() {
		return actualLocation;
	}

	public final void setActualLocation(Location actualLocation) {
		this.actualLocation = actualLocation;
	}

	public final String getNotes() {
		return notes;
	}

	public final void setNotes(String notes) {
		this.notes = notes;
	}

	public final float getHourRate() {
		return hourRate;
	}

	public final void setHourRate(float hourRate) {
		this.hourRate = hourRate;
	}

	@Override
	public String toString() {
		return "Resource [id=" + id + ", alias=" + alias + ", locationText=" + locationText + ", location=" + location
				+ ", actualLocation=" + actualLocation + ", notes=" + notes + ", hourRate=" + hourRate + "]";
	}
}
