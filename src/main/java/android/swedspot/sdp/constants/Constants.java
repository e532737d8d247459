package android.swedspot.sdp.constants;

/**
 * Constants, class type should not be used directly.
 */
public final class Constants {

	/***
	 * The flag for setting the long header bit in a SDP Message
	 */
  public static final byte SDP_FLAGS_LONG_HEADER_BIT = 1;
	
  /***
   * The Header minimum length in bytes.
   */
	public static final byte SDP_HEADER_MIN_LEN = 3;
	
	/**
	 * The NMP protocol greeting, client/server have to agree on the same value to be able to connect!
	 */
	public static final String GREETING = "NMP/0.9";
	
	/**
	 * The interval the server should attempt to bind in milliseconds
	 */
	public static final int SERVER_BIND_INTERVAL_MS = 1000;
	
	/**
	 * Interval the client should try reconnect the socket in milliseconds
	 */
	public static final int RECONNECT_INTERVAL_MS = 1000;
	
	/**
	 * Interval where the server uses select in milliseconds.
	 */
	public static final int SERVER_SELECT_TIMEOUT = 1000;
	
	/**
	 * A short signal value
	 */
	public static final byte  NET_SOCKET_SHORT_MESSAGE = 0;
	
	/**
	 * A long signal value
	 */
	public static final byte  NET_SOCKET_LONG_MESSAGE = 2;
	
	/**
	 * A control signal value
	 */
	public static final byte  NET_SOCKET_CONTROL_MESSAGE = 4;
	
	/**
	 * The default network buffersize in bytes.
	 */
	public static final int DEFAULT_NW_BUFFER_SIZE = 4096;
	
	/**
	 * The ping intervall in milliseconds.
	 */
	public static final int PING_INTERVALL_MS = 2000; 
	
	/**
	 * Multiple used for expire time, eg 3 times bigger than {@code PING_INTERVALL_MS}
	 */
	public static final int TIMEOUT_MULTIPLE  = 3;
	
	/**
	 * Ping array including header
	 */
	public static final byte[] PING_ARRAY = { 
		  4, 7, 'P', 'I', 'N', 'G', 0, // 7 Header Bytes 
		  1, 0                          // 2 Payload Bytes 
		}; 
	
	/**
	 * Ping array without header
	 */
	public static final byte[] PING_ARRAY_NO_HEADER = { 
		  'P', 'I', 'N', 'G', 0, // Header Bytes 
		  1, 0                   // Payload Bytes 
		}; 
	
	/**
	 * Pong array including header
	 */
	public static final byte[] PONG_ARRAY = { 
		  4, 5, 'P', 'O', 'N', 'G', 0  // Header Bytes 
		}; 
	
	/**
	 * Pong array without header
	 */
	public static final byte[] PONG_ARRAY_NO_HEADER = { 
		  'P', 'O', 'N', 'G', 0  // Header Bytes 
		}; 
}
