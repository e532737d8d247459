package android.swedspot.sdp.exception;

/**
 * Exception that may be generated in the scope of the SDP.
 */
public class SDPRuntimeException extends RuntimeException {
	
	/**
	 * Class is Serializable so have to use serialVersionUID field.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor for SDPRuntimeException
	 * 
	 * @param exception The exception that caused the SDPRuntimeException
	 */
	public SDPRuntimeException(final Throwable exception) {
		// Wraps a checked cause so it can be rethrown unchecked, keeping it as getCause().
		super(exception);
	}
	
	/**
	 * Constructor for SDPRuntimeException
	 * 
	 * @param message The message explaining the exception
	 */
	public SDPRuntimeException(final String message) {
		// For errors raised within SDP itself, where there is no underlying cause.
		super(message);
	}
}
