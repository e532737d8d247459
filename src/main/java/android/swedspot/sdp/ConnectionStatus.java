package android.swedspot.sdp;

/**
 * Connection state of an SDP node.
 */
public enum ConnectionStatus {
	/**
	 * Order matters for code that relies on ordinal(); new states must be added deliberately.
	 */
	DISCONNECTED,
	CONNECTING,
	CONNECTED;
}
