/*
 * Lists the ten states a Booking's status field can hold.
 */
package nl.raltedor.wego.model;

public enum BookingStatus {
	requested, accepted, started, ended, 
	aborted, revoked, canceled, rejected, 
	finished, blocked
}
