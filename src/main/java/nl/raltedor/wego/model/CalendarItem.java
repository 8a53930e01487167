/*
 * Pair of a calendar id and a name, both set once in the constructor and never changed.
 */
package nl.raltedor.wego.model;

/**
 * A calendar of the device: its id and display name.
 */
public class CalendarItem {

	private long id;
	private String name;

	public CalendarItem(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public final long getId() {
		return id;
	}

	public final String getName() {
		return name;
	}
}
