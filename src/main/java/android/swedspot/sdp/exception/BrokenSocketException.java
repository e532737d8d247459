package android.swedspot.sdp.exception;

/**
 * Exception that is thrown when a gateway's socket connection breaks: a write fails, or the
 * client gateway's connection ends or its greeting does not parse.
 */
public class BrokenSocketException extends Exception {
	
	/**
	 * Class is Serializable so have to use serialVersionUID field.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor for BrokenSocketException
	 * 
	 * @param exception The I/O exception that broke the connection
	 */
	public BrokenSocketException(final Throwable exception) {
		super(exception);
	}
}
