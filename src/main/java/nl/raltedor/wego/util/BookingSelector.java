/*
 * Process-wide holder for the single booking currently selected, shared through getInstance; null
 * means nothing is selected.
 */
package nl.raltedor.wego.util;

import nl.raltedor.wego.model.Booking;

public final class BookingSelector {

	private static BookingSelector instance;

	private Booking selectedBooking;

	private BookingSelector() {
	}

	public synchronized static BookingSelector getInstance() {
		if (instance == null) {
			instance = new BookingSelector();
		}
		return instance;
	}

	public Booking getSelectedBooking() {
		return selectedBooking;
	}

	public void setSelectedBooking(Booking selectedBooking) {
		this.selectedBooking = selectedBooking;
	}

	/**
	 * Returns false when nothing is selected; otherwise it compares only the booking id.
	 */
	public boolean isEqualsTo(int bookingId) {
		return selectedBooking != null && selectedBooking.getBookingId() == bookingId;
	}
}
