/*
 * Holds one booking of a resource as a mutable bean: booked and actual time frames, owner and
 * driver, odometer readings, status, usage and review data. Fields are set through plain setters
 * with no validation, so reference fields stay null and numbers zero until assigned. isActualRide
 * and hasStarted both read getActual() and compare DateUtils.minutesBetween results against the
 * current moment, using the margin in minutes for the first.
 */
package nl.raltedor.wego.model;

import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.raltedor.wego.util.DateUtils;

public class Booking {
	private int bookingId;
	private int calendarId;
	private int resourceId;
	private int odoStart;
	private int odoEnd;
	private Resource resource;
	private Person owner;
	private Person driver;
	private String remark;
	private TimeFrame actual;
	private BookingStatus status;
	private TimeFrame startSuccessorBooking;
	// margin is the number of minutes a ride counts as actual before the
	// start date and time and after the end date and time
	private int margin = 0;
	private TypeOfUse usage;
	private TimeFrame registered;
	private CalendarSchedule calendarSchedule;
	private String reviewNote;
	private int rating;
	/**
	 * Starts as DamageUnknown rather than null, so a fresh booking already reports an enum value
	 * for its damage state.
	 */
	private DamageCarType damageCarType = DamageCarType.DamageUnknown;
	
	/**
	 * Only the id is set; every reference field stays null and every int zero until its setter
	 * runs.
	 */
	public Booking(int bookingId) {
		this.bookingId = bookingId;
	}

	public final int getBookingId() {
		return bookingId;
	}

	public final void setBookingId(int bookingId) {
		this.bookingId = bookingId;
	}

	public final int getCalendarId() {
		return calendarId;
	}

	public final void setCalendarId(int calendarId) {
		this.calendarId = calendarId;
	}

	public final int getResourceId() {
		return resourceId;
	}

	public final void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public final int getOdoStart() {
		return odoStart;
	}

	public final void setOdoStart(int odoStart) {
		this.odoStart = odoStart;
	}

	public final int getOdoEnd() {
		return odoEnd;
	}

	public final void setOdoEnd(int odoEnd) {
		this.odoEnd = odoEnd;
	}

	public final Resource getResource() {
		return resource;
	}

	public final void setResource(Resource resource) {
		this.resource = resource;
	}

	public final Person getOwner() {
		return owner;
	}

	public final void setOwner(Person owner) {
		this.owner = owner;
	}

	public final Person getDriver() {
		return driver;
	}

	public final void setDriver(Person driver) {
		this.driver = driver;
	}

	public final String getRemark() {
		return remark;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}

	public final TimeFrame getActual() {
		return actual;
	}

	public final void setActual(TimeFrame actual) {
		this.actual = actual;
	}

	public final BookingStatus getStatus() {
		return status;
	}

	public final void setStatus(BookingStatus status) {
		this.status = status;
	}

	public final TimeFrame getStartSuccessorBooking() {
		return startSuccessorBooking;
	}

	public final void setStartSuccessorBooking(TimeFrame startSuccessorBooking) {
		this.startSuccessorBooking = startSuccessorBooking;
	}

	public final int getMargin() {
		return margin;
	}

	/**
	 * Takes minutes; the parameter name differs from the field but writes the same margin that
	 * isActualRide widens its window with.
	 */
	public final void setMargin(int marginActualRide) {
		this.margin = marginActualRide;
	}
	
	@Override
	public String toString() {
		// Leaves out calendarId, margin, usage, registered, calendarSchedule, reviewNote, rating,
		// damageCarType and startSuccessorBooking.
		return "Booking [bookingId=" + bookingId + ", resourceId="
				+ resourceId + ", odoStart=" + odoStart + ", odoEnd=" + odoEnd
				+ ", resource=" + resource + ", owner=" + owner + ", driver="
				+ driver + ", remark=" + remark + ", actual=" + actual
				+ ", status=" + status + "]";
	}

	public final TypeOfUse getUsage() {
		return usage;
	}

	public final void setUsage(TypeOfUse usage) {
		this.usage = usage;
	}

	public final TimeFrame getRegistered() {
		return registered;
	}

	public final void setRegistered(TimeFrame registered) {
		this.registered = registered;
	}

	public final CalendarSchedule getCalendarSchedule() {
		return calendarSchedule;
	}

	public final void setCalendarSchedule(CalendarSchedule calendarSchedule) {
		this.calendarSchedule = calendarSchedule;
	}

	public final String getReviewNote() {
		return reviewNote;
	}

	public final void setReviewNote(String reviewNote) {
		this.reviewNote = reviewNote;
	}

	public final int getRating() {
		return rating;
	}

	public final void setRating(int rating) {
		this.rating = rating;
	}

	public final DamageCarType getDamageCarType() {
		return damageCarType;
	}

	public final void setDamageCarType(DamageCarType damageCarType) {
		this.damageCarType = damageCarType;
	}

	public final boolean isActualRide() {
		// Now should lie after the start time minus the margin and before the
		// end time plus the margin
		Calendar calNow = new GregorianCalendar();
		// Requires actual to be set; with a null time frame getActual().getStartDate() throws
		// NullPointerException.
		int deltaStartTime = DateUtils.minutesBetween(getActual()
				.getStartDate(), calNow);
		int deltaEndTime = DateUtils.minutesBetween(getActual()
				.getEndDate(), calNow);
		Log.d("start date", "minutes from start time = " + deltaStartTime);
		Log.d("start date", "minutes from end time = " + deltaEndTime);
		// Both bounds are strict. With margin 15, a start delta of -10 and an end delta of 14 give
		// true, while a start delta of exactly -15 gives false. With the default margin 0 the
		// start delta must be above 0 and the end delta below 0.
		return deltaStartTime > -margin && deltaEndTime < margin;
	}
	
	public final boolean hasStarted(){
		// Check time, now should be equal to or after the start time
		Calendar calNow = new GregorianCalendar();
		int deltaStartTime = DateUtils.minutesBetween(getActual()
				.getStartDate(), calNow);
		// Inclusive, unlike isActualRide: at a start delta of exactly 0 this returns true, while
		// isActualRide with margin 0 returns false.
		return deltaStartTime >= 0;
	}
}
