/*
 * Orders bookings ascending by the end date of their actual value, using that date's own
 * compareTo; equal ends compare as 0.
 */
package nl.raltedor.wego.model.comparators;

import java.io.Serializable;
import java.util.Comparator;

import nl.raltedor.wego.model.Booking;

public class EndDateBookingsComparator implements Comparator<Booking>, Serializable {

	@Override
	public int compare(Booking lhs, Booking rhs) {
		return lhs.getActual().getEndDate().compareTo(rhs.getActual().getEndDate());
	}
}
