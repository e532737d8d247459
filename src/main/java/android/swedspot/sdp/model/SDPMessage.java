package android.swedspot.sdp.model;

import android.swedspot.sdp.SDPMessageType;

import java.io.Serializable;

/**
 * Immutable data structure keeping track of a full SDP message.
 * 
 * 
 */
public final class SDPMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both parts are defensive copies made at construction, so later changes to the caller's
     * objects do not reach this message.
     */
    private final SDPMessageHeader messageHeader;
    private final SDPMessagePackedData packedData;

    /**
     * Construct a SDPMessage from the indicated SDPMessageHeader and SDPMessagePackedData
     * 
     * @param messageHeader
     *            the header of the SDP Message
     * @param packedData
     *            the packed data of the SDP Message
     * @throws NullPointerException
     *             if any argument is null
     */
    public SDPMessage(SDPMessageHeader messageHeader, SDPMessagePackedData packedData) {
        // The copy constructors throw NullPointerException on a null argument, which enforces the
        // documented contract.
        this.messageHeader = new SDPMessageHeader(messageHeader);
        this.packedData = new SDPMessagePackedData(packedData);
    }

    /**
     * Construct a SDPMessage from the indicated SDPMessageFlags, SDPMessageType, SDPMessageDataIds and
     * SDPMessagePackedData
     * 
     * @param messageFlags
     * @param messageType
     * @param dataIds
     * @param packedData
     * @throws NullPointerException
     *             if any argument is null
     */
    public SDPMessage(SDPMessageFlags messageFlags, SDPMessageType messageType, SDPMessageDataIds dataIds,
            SDPMessagePackedData packedData) {
        // A null messageType is not rejected here; only flags, dataIds and packedData are
        // null-checked through the copies.
        this.messageHeader = new SDPMessageHeader(messageFlags, messageType, dataIds);
        this.packedData = new SDPMessagePackedData(packedData);
    }

    /**
     * @return the messageHeader
     */
    public SDPMessageHeader getMessageHeader() {
        return messageHeader;
    }

    /**
     * @return the packedData
     */
    public SDPMessagePackedData getPackedData() {
        return packedData;
    }

    /**
     * Returns the size of the SDPMessage in bytes
     * 
     * @return an integer representing the size of the SDPMessage
     */
    public int getSize() {
        // Header size plus payload size. Example: 3 data IDs and 10 data bytes give 1 + 6 + 10 =
        // 17.
        return messageHeader.getSize() + packedData.getSize();
    }

    @Override
    public String toString() {
        return "[SDPMessage: " + messageHeader.toString() + packedData.toString() + ']';
    }
}
