/*
 * Three schedule kinds held by a Booking's calendarSchedule field.
 */
package nl.raltedor.wego.model;

public enum CalendarSchedule {
	Unknown, Incidentally, Weekly
}
