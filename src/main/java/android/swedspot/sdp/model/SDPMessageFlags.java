package android.swedspot.sdp.model;

import android.swedspot.sdp.constants.Constants;

import java.io.Serializable;

//TODO Check for magic numbers

/**
 * Immutable data structure keeping track of the messageFlags field of a SDPMessage.
 * 
 * 
 */
public final class SDPMessageFlags implements Serializable {
    private static final long serialVersionUID = 1L;

    // TODO Needs to be more clear about the bits, bytes etc.
    private final byte messageFlags;

    // Constructors

    /**
     * Constructs a SDPMessageFlags from a byte value
     * 
     * @param messageFlags
     *            a byte value to use as the flags
     */
    public SDPMessageFlags(byte messageFlags) {
        this.messageFlags = messageFlags;
    }

    /**
     * Constructs a SDPMessageFlags from the indicated SDPMessageFlags
     * 
     * @param messageFlags
     *            an instance of SDPMessageFlags
     * 
     * @throws NullPointerException
     *             if messageFlags is null
     */
    public SDPMessageFlags(SDPMessageFlags messageFlags) {
        if (messageFlags == null)
            throw new NullPointerException("messageFlags is null");

        this.messageFlags = messageFlags.getMessageFlags();
    }

    // Methods

    /**
     * Returns the messageFlags-byte
     * 
     * @return the byte value
     */
    public byte getMessageFlags() {
        return messageFlags;
    }

    /**
     * A non-documented bit in the flags field decides if there should be long or short header
     * 
     * @return either <code>true</code> or <code>false</code>
     */
    public boolean isSdpFlagsLongHeaderBitSet() {
        // Tests only the lowest bit; the other bits are ignored.
        return (messageFlags & Constants.SDP_FLAGS_LONG_HEADER_BIT) == Constants.SDP_FLAGS_LONG_HEADER_BIT;
    }

    /**
     * Returns the size of the SDPMessageFlags in bytes
     * 
     * @return an integer representing the size of the SDPMessageFlags
     */
    public int getSize() {
        // The flags always occupy one byte.
        return 1;
    }

    @Override
    public String toString() {
        return '[' + "SDPMessageFlags: " + '[' + "messageFlags: " + messageFlags + ']' + ']';
    }
}
