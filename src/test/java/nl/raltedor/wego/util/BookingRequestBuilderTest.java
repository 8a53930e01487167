/*
 * Checks BookingRequestBuilder. validate names the first missing part of a request, in the order
 * time frame, start, end, car. isStartTimeInPast moves a start that has passed forward, keeping
 * the booking's length, so a second call on the same frame returns false.
 */
package nl.raltedor.wego.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import nl.raltedor.wego.ValidationException;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.TimeFrame;

public class BookingRequestBuilderTest extends HostTest {

	private static void assertInvalid(BookingRequestBuilder builder, String message) {
		try {
			builder.validate();
			// fail throws an AssertionError, which the catch below does not take, so a validate
			// that passes ends the test as failed.
			fail("valid");
		} catch (ValidationException e) {
			assertEquals(message, e.getMessage());
		}
		assertFalse(builder.isValid());
	}

	@Test
	public void eachMissingPartOfARequestHasItsMessage() throws Exception {
		BookingRequestBuilder builder = BookingRequestBuilder.getInstance();
		// Emptied first, so parts set on this instance before do not decide which message comes
		// first.
		builder.clear();
		assertInvalid(builder, "Geen begin- en eindtijd opgegeven");
		TimeFrame timeFrame = new TimeFrame();
		builder.setTimeFrame(timeFrame);
		assertInvalid(builder, "Begintijd niet bekend");
		timeFrame.setStartDate(new GregorianCalendar());
		assertInvalid(builder, "Eindtijd niet bekend");
		timeFrame.setEndDate(new GregorianCalendar());
		assertInvalid(builder, "Geen auto opgegeven");
		builder.setResource(new CarResource(101));
		builder.validate();
		assertTrue(builder.isValid());
	}

	@Test
	public void aPastStartMovesOnAndKeepsTheLength() {
		Calendar start = new GregorianCalendar();
		start.add(Calendar.HOUR, -2);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MINUTE, 90);
		// Start two hours ago and end 90 minutes later, half an hour ago: the call moves the start
		// to now or later and the end with it, still 90 minutes on, so a second call finds nothing
		// past.
		TimeFrame timeFrame = new TimeFrame(start);
		timeFrame.setEndDate(end);
		assertTrue(BookingRequestBuilder.isStartTimeInPast(timeFrame));
		assertFalse(timeFrame.getStartDate().before(new GregorianCalendar()));
		assertEquals(90, DateUtils.minutesBetween(timeFrame.getStartDate(), timeFrame.getEndDate()));
		assertFalse(BookingRequestBuilder.isStartTimeInPast(timeFrame));
	}
}
