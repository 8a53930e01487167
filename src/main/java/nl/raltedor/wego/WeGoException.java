/*
 * Checked exception for the app's own errors, passing all four standard Exception constructors
 * straight to the superclass.
 */
package nl.raltedor.wego;

public class WeGoException extends Exception {

	public WeGoException() {
		super();
	}

	public WeGoException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public WeGoException(String detailMessage) {
		super(detailMessage);
	}

	public WeGoException(Throwable throwable) {
		super(throwable);
	}
}
