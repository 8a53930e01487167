/*
 * Orders bookings ascending by the start date of their actual value, so the earliest start comes
 * first; equal starts compare as 0.
 */
package nl.raltedor.wego.model.comparators;

import java.io.Serializable;
import java.util.Comparator;

import nl.raltedor.wego.model.Booking;

public class FutureBookingsComparator implements Comparator<Booking>, Serializable {

	@Override
	public int compare(Booking lhs, Booking rhs) {
		return lhs.getActual().getStartDate().compareTo(rhs.getActual().getStartDate());
	}
}
