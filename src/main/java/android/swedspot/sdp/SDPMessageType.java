package android.swedspot.sdp;

/**
 * SDP message types
 * 
 * <p>
 * The enumeration is used to specify which SDP message type is used in an SDP
 * message.
 */
public enum SDPMessageType {

	/** A subscription request. */
	SUBSCRIBE((byte) 0b0000),
	/** An unsubscription request. */
	UNSUBSCRIBE((byte) 0b0001),
	/** A request for data. */
	REQUEST((byte) 0b0010),
	/** A query for a single data id. */
	QUERY((byte) 0b0011),
	/** An acknowledgement. */
	ACKNOWLEDGE((byte) 0b0100),
	/** A revocation of an active subscription. */
	REVOKE((byte) 0b0101),
	/** Data distribution. */
	DATA((byte) 0b0110),
	/** A provide message. */
	PROVIDE((byte) 0b0111);

	private byte messageType;

	/**
	 * The byte is the value written to the wire in the low nibble of the first header byte.
	 */
	private SDPMessageType(final byte messageType) {
		this.messageType = messageType;
	}

	/**
	 * @return the messageType
	 */
	public byte getValue() {
		return this.messageType;
	}

	@Override
	public String toString() {
		// Prints the ordinal, not getValue(); the two are equal only while declaration order
		// matches the bit values.
		return "[messageType: " + this.name() + '(' + this.ordinal() + ")]";
	}
}
