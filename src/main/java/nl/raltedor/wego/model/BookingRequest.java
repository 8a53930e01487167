/*
 * Collects what a caller picks when asking for a booking: the resource, an Option of ids and
 * codes, the time frame, a remark and a repeat schedule with its end date. All fields are plain
 * settable values with no checks between them.
 */
package nl.raltedor.wego.model;

import java.util.Calendar;

public class BookingRequest {
	private Resource resource;
	private Option option;
	private TimeFrame timeFrame;
	private String remark;
	/**
	 * Defaults to NoRepeat so an unset schedule is never null; repeatEndDate stays null until set.
	 */
	private RepeatSchedule repeatSchedule = RepeatSchedule.NoRepeat;
	private Calendar repeatEndDate;

	public final Resource getResource() {
		return resource;
	}

	public final void setResource(Resource resource) {
		this.resource = resource;
	}

	public final Option getOption() {
		return option;
	}

	public final void setOption(Option option) {
		this.option = option;
	}

	public final TimeFrame getTimeFrame() {
		return timeFrame;
	}

	public final void setTimeFrame(TimeFrame timeFrame) {
		this.timeFrame = timeFrame;
	}

	public final String getRemark() {
		return remark;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}

	public final RepeatSchedule getRepeatSchedule() {
		return repeatSchedule;
	}

	public final void setRepeatSchedule(RepeatSchedule repeatSchedule) {
		this.repeatSchedule = repeatSchedule;
	}

	public final Calendar getRepeatEndDate() {
		return repeatEndDate;
	}

	public final void setRepeatEndDate(Calendar repeatEndDate) {
		this.repeatEndDate = repeatEndDate;
	}

	@Override
	public String toString() {
		// Omits repeatSchedule and repeatEndDate from the text.
		return "BookingRequest [resource=" + resource + ", option=" + option
				+ ", timeFrame=" + timeFrame + ", remark=" + remark + "]";
	}

}
