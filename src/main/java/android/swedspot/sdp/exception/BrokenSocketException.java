package android.swedspot.sdp.exception;

/**
 * Exception that is thrown when a write to a gateway's socket fails.
 */
public class BrokenSocketException extends Exception {
	
	/**
	 * Class is Serializable so have to use serialVersionUID field.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor for BrokenSocketException
	 * 
	 * @param exception The I/O exception of the failed write
	 */
	public BrokenSocketException(final Throwable exception) {
		super(exception);
	}
}
