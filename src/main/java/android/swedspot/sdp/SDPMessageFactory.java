package android.swedspot.sdp;

import android.swedspot.sdp.constants.Constants;
import android.swedspot.sdp.model.SDPMessage;
import android.swedspot.sdp.model.SDPMessageDataIds;
import android.swedspot.sdp.model.SDPMessageFlags;
import android.swedspot.sdp.model.SDPMessagePackedData;
import android.swedspot.sdp.util.Converter;

/**
 * SDPMessage factory.
 * 
 * <p>
 * DATA and QUERY messages carry exactly one data id.
 */
public final class SDPMessageFactory {

	private SDPMessageFactory() {
		super();
	}

	/**
	 * A message with more than one data id needs the long header flag; one id gives flags 0.
	 */
	private static byte getShortOrLongHeaderFromNumberOfDataIds(
			final SDPMessageDataIds dataIds) {
		if (dataIds == null) {
			throw new NullPointerException("dataIds is null");
		}

		// Example: ids {5} give 0, ids {5, 6} give SDP_FLAGS_LONG_HEADER_BIT (1).
		return (dataIds.getIds().length > 1) ? Constants.SDP_FLAGS_LONG_HEADER_BIT : 0;
	}

	/**
	 * Marshall an SDP message
	 * 
	 * <p>
	 * The following parameter shall be checked, otherwise
	 * IllegalArgumentException shall be thrown:
	 * 
	 * 1. parameter size is >= SDP_HEADER_MIN_LEN 2. parameter == DATA or QUERY &&
	 * dataIds.length == 1
	 * 
	 * @param sdpMessage
	 *            an SDPMessage object
	 * @return a valid byte array
	 */
	public static byte[] marshall(final SDPMessage sdpMessage) {
		if (sdpMessage == null) {
			throw new NullPointerException("sdpMessage is null");
		}
		// The array is sized from getSize(), so that size must cover the header byte, ids and
		// payload.
		byte[] data = new byte[sdpMessage.getSize()];
		marshall(sdpMessage, data, 0);
		return data;
	}

	/**
	 * Marshall an according SDP message
	 * 
	 * <p>
	 * The following parameter shall be checked, otherwise
	 * IllegalArgumentException shall be thrown:
	 * 
	 * 1. parameter size is >= SDP_HEADER_MIN_LEN 2. parameter == DATA or QUERY &&
	 * dataIds.length == 1
	 * 
	 * @param sdpMessage
	 *            an SDPMessage object
	 * @param srcData
	 *            destination byte array
	 * @param offset
	 *            the position in the array where the message shall be placed
	 */
	public static void marshall(final SDPMessage sdpMessage,
			final byte[] srcData, final int offset) {
		if (sdpMessage == null) {
			throw new NullPointerException("sdpMessage is null");
		}

		// Fewer than 3 bytes cannot hold the type byte plus a 2-byte data id.
		if (sdpMessage.getSize() < Constants.SDP_HEADER_MIN_LEN) {
			throw new IllegalArgumentException(
					"sdpMessage < SDP_HEADER_MIN_LEN");
		}
		if ((sdpMessage.getMessageHeader().getMessageType() == SDPMessageType.DATA)
				|| (sdpMessage.getMessageHeader().getMessageType() == SDPMessageType.QUERY)) {
			// A short header has room for exactly one id, so DATA and QUERY are rejected
			// otherwise.
			if (sdpMessage.getMessageHeader().getDataIds().getIds().length != 1) {
				throw new IllegalArgumentException(
						"DATA or QUERY must have only one data id");
			}
		}

		// Flags in the high nibble, message type in the low nibble
		byte first = (byte) ((sdpMessage.getMessageHeader().getMessageFlags()
				.getMessageFlags() & 0xF) << 4 | (sdpMessage
				.getMessageHeader().getMessageType().getValue() & 0xF));

		// First header byte
		int currentBytePosition = offset;
		srcData[currentBytePosition] = first;
		currentBytePosition++;
		// In the long form only the id list is written; any payload is left out of the array.
		if (sdpMessage.getMessageHeader().getMessageFlags()
				.isSdpFlagsLongHeaderBitSet()) {
			/* SDP Message with Long Header format */
			/* Data Ids are as array */
			System.arraycopy(sdpMessage.getMessageHeader().getDataIds()
					.getBytes(), 0, srcData, currentBytePosition,
					sdpMessage.getMessageHeader().getDataIds().getSize());

		} else {
			/* SDP Message with Short Header format */
			System.arraycopy(sdpMessage.getMessageHeader().getDataIds()
					.getBytes(), 0, srcData, currentBytePosition,
					sdpMessage.getMessageHeader().getDataIds().getSize());
			// The payload starts right after the ids, so the position must advance by their size
			// first.
			currentBytePosition = currentBytePosition
					+ sdpMessage.getMessageHeader().getDataIds().getSize();

			/* SDP payload */
			if (sdpMessage.getMessageHeader().getMessageType() == SDPMessageType.DATA) {
				System.arraycopy(sdpMessage.getPackedData().getPackedData(), 0,
						srcData, currentBytePosition, sdpMessage
								.getPackedData().getSize());
			}
		}
	}

	/**
	 * Converts an array of bytes into SDPMessage.
	 * 
	 * @param sdpMessage
	 *            the object we would like to unmarshal
	 * @return an SDPMessage built from the given input
	 */
	public static SDPMessage unmarshall(final byte[] sdpMessage) {
		if (sdpMessage == null) {
			throw new NullPointerException("sdpMessage is null");
		}
		// The whole array is taken as one message starting at index 0.
		return unmarshall(sdpMessage, 0, sdpMessage.length);
	}

	/**
	 * Converts an array of bytes into SDPMessage.
	 * 
	 * @param sdpMessage
	 *            the object we would like to unmarshal
	 * @param offset
	 *            the position in the array where the message begins
	 * @param length
	 *            the length of the message
	 * @return an SDPMessage built from the given input
	 */
	public static SDPMessage unmarshall(final byte[] sdpMessage,
			final int offset, final int length) {
		SDPMessage message = null;
		if (sdpMessage == null) {
			throw new NullPointerException("sdpMessage is null");
		}

		if (length < Constants.SDP_HEADER_MIN_LEN) {
			throw new IllegalArgumentException(
					"sdpMessage < SDP_HEADER_MIN_LEN");
		}
		if (offset + length > sdpMessage.length) {
			throw new IllegalArgumentException(
					"byte array is not of enough length " + offset + " "
							+ sdpMessage.length + " " + length);
		}

		// Shift then mask recovers the 4 flag bits even when the sign bit of the byte is set.
		byte flags = (byte) (sdpMessage[offset] >> 4 & 0xF);
		byte type = (byte) (sdpMessage[offset] & 0xF);
		// The type nibble is used as an ordinal index into SDPMessageType, which relies on values
		// matching declaration order.
		if (type >= SDPMessageType.values().length) {
			throw new IllegalArgumentException("unknown message type " + type);
		}

		// With the minimum length check above this always holds; it guards the 2-byte id read.
		if (length - 1 < 2) {
			throw new IllegalArgumentException(
					"need 2 bytes in order to get dataId");
		}
		// Long header: every byte after the first is read as the id list and the payload is empty.
		if ((flags & Constants.SDP_FLAGS_LONG_HEADER_BIT) == Constants.SDP_FLAGS_LONG_HEADER_BIT) {
			message = createSDPMessage(
					createSDPMessageFlags(flags),
					SDPMessageType.values()[type],
					createSDPMessageDataIds(Converter.getAsIntArray(sdpMessage,
							offset + 1, length - 1)),
					createSDPMessagePackedData(new byte[] {}, 0, 0));
		} else {
			// Big-endian 16-bit id from the two bytes after the type byte; 0x01,0x02 give 258.
			int dataId = 0xFFFF & ((sdpMessage[offset + 1] << 8) | (0xFF & sdpMessage[offset + 2]));
			SDPMessageType newMessageType = SDPMessageType.values()[type];
			// The payload of a DATA message is everything after the 3 header bytes, length - 3
			// bytes.
			if (newMessageType == SDPMessageType.DATA) {
				message = createSDPMessage(
						createSDPMessageFlags(flags),
						newMessageType,
						createSDPMessageDataIds(dataId),
						createSDPMessagePackedData(sdpMessage, offset + 1 + 2,
								length - 1 - 2));
			} else {
				// Non-DATA short messages get an empty payload; the source array is passed with
				// length 0.
				message = createSDPMessage(createSDPMessageFlags(flags),
						newMessageType, createSDPMessageDataIds(dataId),
						createSDPMessagePackedData(sdpMessage, 0, 0));
			}
		}

		return message;

	}

	/**
	 * Creates an SDPMessage with type Subscribe
	 * 
	 * @param dataIds
	 *            a list of one or more Data Identifiers
	 * @return a SUBSCRIBE message
	 */
	public static SDPMessage createSDPMessageSubscribe(
			final SDPMessageDataIds dataIds) {
		// A null dataIds throws NullPointerException from the flag helper before the message is
		// built.
		return createSDPMessage(
				createSDPMessageFlags(getShortOrLongHeaderFromNumberOfDataIds(dataIds)),
				SDPMessageType.SUBSCRIBE, dataIds,
				new SDPMessagePackedData(new byte[] {}));
	}

	/**
	 * Creates an SDPMessage with type Unsubscribe
	 * 
	 * @param dataIds
	 *            a list of one or more Data Identifiers
	 * @return an UNSUBSCRIBE message
	 */
	public static SDPMessage createSDPMessageUnsubscribe(
			final SDPMessageDataIds dataIds) {
		return createSDPMessage(
				createSDPMessageFlags(getShortOrLongHeaderFromNumberOfDataIds(dataIds)),
				SDPMessageType.UNSUBSCRIBE, dataIds,
				new SDPMessagePackedData(new byte[] {}));
	}

	/**
	 * Creates an SDPMessage with type Request
	 * 
	 * @param dataIds
	 *            a list of one or more Data Identifiers
	 * @return a REQUEST message
	 */
	public static SDPMessage createSDPMessageRequest(
			final SDPMessageDataIds dataIds) {
		return createSDPMessage(
				createSDPMessageFlags(getShortOrLongHeaderFromNumberOfDataIds(dataIds)),
				SDPMessageType.REQUEST, dataIds,
				new SDPMessagePackedData(new byte[] {}));
	}

	/**
	 * Creates an SDPMessage with type Query
	 * 
	 * @param dataId
	 *            the Data Identifier
	 * @return a QUERY message
	 */
	public static SDPMessage createSDPMessageQuery(final int dataId) {
		// QUERY always has a single id, so the flags are 0 (short header).
		return createSDPMessage(createSDPMessageFlags((byte) 0),
				SDPMessageType.QUERY, createSDPMessageDataIds(dataId),
				new SDPMessagePackedData(new byte[] {}));
	}

	/**
	 * Creates an SDPMessage with type Acknowledge
	 * 
	 * @param dataIds
	 *            a list of one or more Data Identifiers
	 * @return a ACKNOWLEDGE message
	 */
	public static SDPMessage createSDPMessageAcknowledge(
			final SDPMessageDataIds dataIds) {
		return createSDPMessage(
				createSDPMessageFlags(getShortOrLongHeaderFromNumberOfDataIds(dataIds)),
				SDPMessageType.ACKNOWLEDGE, dataIds,
				new SDPMessagePackedData(new byte[] {}));
	}

	/**
	 * Creates an SDPMessage with type Revoke
	 * 
	 * @param dataIds
	 *            a list of one or more Data Identifiers
	 * @return a REVOKE message
	 */
	public static SDPMessage createSDPMessageRevoke(final SDPMessageDataIds dataIds) {
		return createSDPMessage(createSDPMessageFlags(getShortOrLongHeaderFromNumberOfDataIds(dataIds)),
							  SDPMessageType.REVOKE, dataIds, new SDPMessagePackedData(new byte[] {}));
	}
	
	/**
	 * Creates an SDPMessage with type Data
	 * 
	 * @param dataId
	 *            a Data Identifier
	 * @param packedData
	 *            a payload placed in the packed data field of the SDP message
	 * @return a DATA message
	 */
	public static SDPMessage createSDPMessageData(final int dataId,
			final SDPMessagePackedData packedData) {
		// DATA is always short-header with one id; packedData is stored as given.
		return createSDPMessage(createSDPMessageFlags((byte) 0),
				SDPMessageType.DATA, createSDPMessageDataIds(dataId),
				packedData);
	}

    /**
     * Creates an SDPMessage with type Provide
     *
     * @param dataIds
     *            a list of one or more Data Identifiers
     * @return a PROVIDE message
     */
    public static SDPMessage createSDPMessageProvide(final SDPMessageDataIds dataIds) {
        return createSDPMessage(createSDPMessageFlags(getShortOrLongHeaderFromNumberOfDataIds(dataIds)),
                SDPMessageType.PROVIDE, dataIds,
                new SDPMessagePackedData(new byte[] {}));
    }
	
	/**
	 * Creates an SDPMessage.
	 * 
	 * @param messageFlags
	 *            a SDPMessageFlags object
	 * @param messageType
	 *            a message type represented by the {@code SDPMessageType}
	 *            enumeration
	 * @param dataIds
	 *            a list of one or more Data Identifiers
	 * @param packedData
	 *            a payload placed in the packed data field of the SDP message
	 * @return the SDP message object
	 */
	private static SDPMessage createSDPMessage(
			final SDPMessageFlags messageFlags,
			final SDPMessageType messageType,
			final SDPMessageDataIds dataIds,
			final SDPMessagePackedData packedData) {
		return new SDPMessage(messageFlags, messageType, dataIds, packedData);
	}

	/**
	 * Creates an SDPMessageFlags.
	 * 
	 * @param messageFlags
	 *            a byte which specifies the SDP flags. Currently,
	 *            only one flag is used: whether the header of the
	 *            SDP message is long (more than one Data Id)
	 *            or short.
	 * 
	 * @return a SDPMessageFlags object
	 */
	public static SDPMessageFlags createSDPMessageFlags(final byte messageFlags) {
		return new SDPMessageFlags(messageFlags);
	}

	/**
	 * Creates an SDPMessageDataIds.
	 * 
	 * @param dataId
	 *            a Data Identifier
	 * @return a SDPMessageDataIds object
	 */
	public static SDPMessageDataIds createSDPMessageDataIds(final int dataId) {
		return new SDPMessageDataIds(new int[] { dataId });
	}

	/**
	 * Creates an SDPMessageDataIds.
	 * 
	 * @param dataIds
	 *            an array of Data Identifiers
	 * @return a SDPMessageDataIds object
	 */
	public static SDPMessageDataIds createSDPMessageDataIds(final int[] dataIds) {
		return new SDPMessageDataIds(dataIds);
	}

	/**
	 * Creates an SDPMessagePackedData.
	 * 
	 * @param srcData
	 *            the packed data
	 * @param offset
	 *            the offset in the byte array
	 * @param length
	 *            the length of the packed data
	 * @return a SDPMessagePackedData object
	 */
	public static SDPMessagePackedData createSDPMessagePackedData(
			final byte[] srcData, final int offset, final int length) {
		
		return new SDPMessagePackedData(srcData, offset, length);
	}
	
	
}
