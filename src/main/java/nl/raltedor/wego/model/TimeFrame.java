/*
 * A slot between two Calendar values, with an occupied flag and the Person using it. Seconds are
 * zeroed whenever a date is set, and moving the start moves the end by the same amount, so the
 * length is kept.
 */
package nl.raltedor.wego.model;

import java.util.Calendar;

import nl.raltedor.wego.util.date.DateFormatter;

public class TimeFrame {

	private Calendar startDate;
	private Calendar endDate;
	private boolean isOccupied;
	private Person consumer;

	public TimeFrame() {}

	public TimeFrame(Calendar startDate) {
		this.startDate = (Calendar) startDate.clone();
		this.startDate.set(Calendar.SECOND, 0);
		// Cloned before adding, so start and end are separate objects: 14:30:45 becomes 14:30:00
		// to 15:30:00.
		this.endDate = (Calendar) this.startDate.clone();
		this.endDate.add(Calendar.HOUR_OF_DAY, 1);
		this.endDate.set(Calendar.SECOND, 0);
	}

	public final Calendar getStartDate() {
		return startDate;
	}

	public final void setStartDate(Calendar startDate) {
		if (endDate != null) {
			// Shifts the end by the distance the start moved: start 10:00 to 12:00 moves end 11:00
			// to 13:00. this.startDate must not be null here.
			long offset = startDate.getTimeInMillis() - this.startDate.getTimeInMillis();
			endDate.setTimeInMillis(endDate.getTimeInMillis() + offset);
			endDate.set(Calendar.SECOND, 0);
		}
		this.startDate = startDate;
		this.startDate.set(Calendar.SECOND, 0);
	}

	public final Calendar getEndDate() {
		return endDate;
	}

	public final void setEndDate(Calendar endDate) {
		if (endDate != null) {
			endDate.set(Calendar.SECOND, 0);
		}
		this.endDate = endDate;
	}

	public final boolean isOccupied() {
		return isOccupied;
	}

	public final void setOccupied(boolean isOccupied) {
		this.isOccupied = isOccupied;
	}

	public final Person getConsumer() {
		return consumer;
	}

	public final void setConsumer(Person consumer) {
		this.consumer = consumer;
	}

	public boolean isInTimeFrame(Calendar date) {
		// Both ends are exclusive: a date equal to the start or the end gives false.
		return (startDate.before(date) && endDate.after(date));
	}

	@Override
	public String toString() {
		return DateFormatter.convertToString(startDate, "dd MMM HH:mm") + " - " + DateFormatter.convertToString(endDate, "dd MMM HH:mm");
	}

}
