package android.swedspot.sdp.model;

import android.swedspot.sdp.SDPMessageType;

import java.io.Serializable;

/**
 * Immutable data structure keeping track of the SDP message header field.
 * 
 * 
 */
public final class SDPMessageHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    private final SDPMessageFlags messageFlags;
    private final SDPMessageType messageType;
    private final SDPMessageDataIds dataIds;

    /**
     * Create the message header with flags, message type and data IDs.
     * 
     * @param messageFlags
     * @param messageType
     * @param dataIds
     * @throws NullPointerException
     *             if any argument is null
     */
    public SDPMessageHeader(SDPMessageFlags messageFlags, SDPMessageType messageType, SDPMessageDataIds dataIds) {
        // The flags and data IDs are copied and null-checked, but messageType is stored as given
        // and may be null.
        this.messageFlags = new SDPMessageFlags(messageFlags);
        this.messageType = messageType;
        this.dataIds = new SDPMessageDataIds(dataIds);
    }

    /**
     * Construct a SDPMessageHeader instance from a similar instance.
     * 
     * @param messageHeader
     *            a SDPMessageHeader instance
     * @throws NullPointerException
     *             if messageHeader is null
     */
    public SDPMessageHeader(SDPMessageHeader messageHeader) {
        if (messageHeader == null)
            throw new NullPointerException("messageHeader is null");

        this.messageFlags = new SDPMessageFlags(messageHeader.getMessageFlags());
        this.messageType = messageHeader.getMessageType();
        this.dataIds = new SDPMessageDataIds(messageHeader.getDataIds());
    }

    /**
     * @return the messageFlags
     */
    public SDPMessageFlags getMessageFlags() {
        return messageFlags;
    }

    /**
     * @return the messageType
     */
    public SDPMessageType getMessageType() {
        return messageType;
    }

    /**
     * @return the dataIds
     */
    public SDPMessageDataIds getDataIds() {
        return dataIds;
    }

    /**
     * Returns the size of the SDPMessageHeader in bytes
     * 
     * @return an integer representing the size of the SDPMessageHeader
     */
    public int getSize() {
        // The flags byte is not counted here; only the type byte and the ID bytes are.
        return 1 /* message type */+ dataIds.getSize();
    }

    @Override
    public String toString() {
        // Throws NullPointerException if messageType is null.
        return '[' + "SDPMessageHeader: " + '[' + messageFlags.toString() + messageType.toString() + dataIds.toString()
                + ']' + ']';
    }
}
