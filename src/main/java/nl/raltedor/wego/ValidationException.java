/*
 * Passes its detail message to the Exception base; callers must catch or declare it.
 */
package nl.raltedor.wego;

/**
 * Checked exception for a booking request that is not complete.
 */
public class ValidationException extends Exception {

	public ValidationException(String detailMessage) {
		super(detailMessage);
	}
}
