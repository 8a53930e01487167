package nl.raltedor.wego.util.date;

/**
 * Exception that is thrown when an invalid format is detected
 * while converting a string to a date. 
 */
public class DateFormatException extends Exception {
		
	/* ----------------------------------------------------------------------
                       Fields
       ---------------------------------------------------------------------- */

	/**
	 * Message error
	 */
	private String msg;


	/* ----------------------------------------------------------------------
                       Constructors
       ---------------------------------------------------------------------- */

	/**
	 * Constructor.
	 * @param msg the message to show
	 */
	public DateFormatException(String msg) {
		// The text is kept in this class's own field; Throwable's detail message stays unset, so
		// getMessage and toString are overridden to read it.
		this.msg = msg;
	}


	/**
	 * Constructor.
	 */
	public DateFormatException() {
		this.msg = "Invalid date format";
	}

	/* ----------------------------------------------------------------------
                       Public methods
       ---------------------------------------------------------------------- */


	public String toString() {
		return this.msg;
	}

	/**
	 * Without this override, getMessage would return null rather than the stored text.
	 */
	public String getMessage() {
		return this.toString();
	}
}
