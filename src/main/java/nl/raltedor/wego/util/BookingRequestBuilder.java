/*
 * Keeps one process-wide booking request under construction, together with a list of search
 * results that clear leaves untouched. Screens set the time frame, resource and remark through the
 * singleton, then call isValid or validate before using the request. clear starts a new request,
 * and the request object is otherwise created lazily on first access. isStartTimeInPast moves a
 * start time that has already passed up to the next quarter hour and keeps the requested length.
 */
package nl.raltedor.wego.util;

import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import nl.raltedor.wego.ValidationException;
import nl.raltedor.wego.model.BookingRequest;
import nl.raltedor.wego.model.Resource;
import nl.raltedor.wego.model.SearchResult;
import nl.raltedor.wego.model.TimeFrame;

public final class BookingRequestBuilder {

	private static BookingRequestBuilder _instance;
	private List<SearchResult> searchResults;
	private BookingRequest bookingRequest;

	private BookingRequestBuilder() {
	}

	/**
	 * Replaces the request with a new empty one; the search results are kept.
	 */
	public void clear() {
		bookingRequest = new BookingRequest();
	}
	
	public void setTimeFrame(TimeFrame timeFrame) {
		getBookingRequest().setTimeFrame(timeFrame);
	}

	public void setResource(Resource resource) {
		getBookingRequest().setResource(resource);
	}

	public void setRemark(String remark) {
		getBookingRequest().setRemark(remark);
	}

	public synchronized BookingRequest getBookingRequest() {
		if (bookingRequest == null) {
			bookingRequest = new BookingRequest();
		}
		return bookingRequest;
	}

	/**
	 * Reads the field directly, so asking never creates a request. With no request or no time
	 * frame it returns false. When it returns true, the stored time frame has already been moved
	 * forward.
	 */
	public boolean isStartTimeInPast() {

		boolean retval = false;

		if ( bookingRequest != null && bookingRequest.getTimeFrame() != null ) {
			retval = isStartTimeInPast(getBookingRequest().getTimeFrame());
		}
		
		return retval;
	}
	
	public static boolean isStartTimeInPast(TimeFrame tf) {
		boolean isInPast = false;

		if (tf != null && tf.getStartDate() != null) {
			
			// the start date counts as past when it lies before the current quarter of an hour
			Calendar now = DateUtils.ceilTime(new GregorianCalendar());
			// Example: at 10:07:30, ceilTime gives 10:15:30, minus 15 gives 10:00:30, and setting
			// the seconds gives 10:00:59. A start before that counts as past and moves to
			// 10:15:59. On an exact quarter, ceilTime adds a full 15 minutes, so 10:00:20 also
			// yields 10:00:59.
			now.add(Calendar.MINUTE, -15);
			now.set(Calendar.SECOND, 59);
			
			if (tf.getStartDate().before(now)) {
				now.add(Calendar.MINUTE, 15);
				isInPast = true;

				// The length is measured before the start moves. With no end date it stays 0, and
				// no end is set.
				int minutesAsked = 0;

				if (tf.getEndDate() != null) {
					minutesAsked = DateUtils.minutesBetween(tf.getStartDate(), tf.getEndDate());
				}

				tf.setStartDate(now);

				if (tf.getEndDate() != null) {
					// The end is a clone so it can move without moving the start, which is the
					// same object as now.
					tf.setEndDate((Calendar) tf.getStartDate().clone());
					tf.getEndDate().add(Calendar.MINUTE, minutesAsked);
				}
			}
		}

		return isInPast;
	}
	
	
	/**
	 * Checks run in a fixed order and throw on the first missing part: time frame, start, end,
	 * then resource. With no request yet, an empty one is created and the first check fails.
	 */
	public void validate() throws ValidationException {

		if (getBookingRequest().getTimeFrame() == null) {
			throw new ValidationException("Geen begin- en eindtijd opgegeven");
		}

		if (getBookingRequest().getTimeFrame().getStartDate() == null) {
			throw new ValidationException("Begintijd niet bekend");
		}

		if (getBookingRequest().getTimeFrame().getEndDate() == null) {
			throw new ValidationException("Eindtijd niet bekend");
		}

		if (getBookingRequest().getResource() == null) {
			throw new ValidationException("Geen auto opgegeven");
		}

	}

	/**
	 * Runs the same checks as validate, but a failure is only logged and turned into false.
	 */
	public boolean isValid() {
		boolean retval = true;
		try {
			validate();
		} catch (ValidationException e) {
			Log.d("BookingRequestBuilder", e.getMessage());
			retval = false;
		}

		return retval;
	}

	/**
	 * Lazily creates the single instance; synchronized so two threads cannot each create their
	 * own.
	 */
	public synchronized static BookingRequestBuilder getInstance() {
		if (_instance == null) {
			_instance = new BookingRequestBuilder();
		}
		return _instance;
	}

	public final List<SearchResult> getSearchResults() {
		return searchResults;
	}

	public final void setSearchResults(List<SearchResult> searchResults) {
		this.searchResults = searchResults;
	}
}
