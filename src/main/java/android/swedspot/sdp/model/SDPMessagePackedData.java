package android.swedspot.sdp.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Immutable data structure keeping track of the SDP message packed data field.
 * 
 * 
 */
public final class SDPMessagePackedData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] packedData;

    /**
     * Constructs a SDPMessagePackedData from the indicated byte array
     * 
     * @param packedData
     *            a byte array
     * @throws NullPointerException
     *             if packedData is null
     */
    public SDPMessagePackedData(byte[] packedData) {
        if (packedData == null)
            throw new NullPointerException("packedData is null");

        // Copied, so the stored bytes cannot change after construction.
        this.packedData = new byte[packedData.length];
        System.arraycopy(packedData, 0, this.packedData, 0, packedData.length);
    }

    /**
     * Constructs a SDPMessagePackedData from the indicated byte array
     * 
     * @param packedData
     *            a byte array
     * @param offset start position in the byte array
     * @param length number of bytes to copy
     * @throws NullPointerException
     *             if packedData is null
     */
    public SDPMessagePackedData(byte[] packedData, int offset, int length) {
        if (packedData == null)
            throw new NullPointerException("packedData is null");

        // Offsets and lengths out of range make arraycopy throw IndexOutOfBoundsException, and a
        // negative length fails earlier in the array allocation.
        this.packedData = new byte[length];
        System.arraycopy(packedData, offset, this.packedData, 0, length);

    }

    /**
     * Constructs a SDPMessagePackedData from the indicated SDPMessagePackedData
     * 
     * @param packedData
     *            another instance of SDPMessagePackedData
     * @throws NullPointerException
     *             if packedData is null
     */
    public SDPMessagePackedData(SDPMessagePackedData packedData) {
        if (packedData == null)
            throw new NullPointerException("packedData is null");

        this.packedData = new byte[packedData.getSize()];
        // getPackedData already returns a copy, so this copies a copy; the result is still
        // independent.
        System.arraycopy(packedData.getPackedData(), 0, this.packedData, 0, packedData.getSize());
    }

    // Methods

    /**
     * Returns a copy of the internal byte array for the packedData field
     * 
     * @return a byte array of packedData
     */
    public byte[] getPackedData() {
        // A new array on every call, which keeps the instance immutable.
        final byte[] clone = new byte[packedData.length];
        System.arraycopy(packedData, 0, clone, 0, packedData.length);
        return clone;
    }

    /**
     * Returns the size of the SDPMessagePackedData in bytes
     * 
     * @return an integer representing the size of the SDPMessagePackedData
     */
    public int getSize() {
        return packedData.length;
    }

    @Override
    public String toString() {
        return '[' + "SDPMessagePackedData: " + '[' + "packedData: " + Arrays.toString(packedData) + ']' + ']';
    }
}
