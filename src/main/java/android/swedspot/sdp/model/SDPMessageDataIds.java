package android.swedspot.sdp.model;

import java.io.Serializable;
import java.util.Arrays;

//TODO Check for magic numbers
//TODO Set Offset for messageByte the getBytes-method

/**
 * Immutable data structure keeping track of the SDP message data IDs field.
 * 
 * 
 */
public final class SDPMessageDataIds implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IDs must fit in an unsigned 16-bit field, because getBytes writes each one as two bytes.
     */
    public static final int ID_MAX_SIZE = 0xffff;
    public static final int ID_MIN_SIZE = 0;
    public static final int ID_SIZE = 2;

    // TODO Should also possibly consist of a wildcard

    private final int[] dataIds;

    /**
     * Constructs a SDPMessageDataIds from the indicated integer array.
     * 
     * @param dataIds
     *            an integer array of signal IDs
     * @throws NullPointerException
     *             if dataIds is null
     * @throws IllegalArgumentException
     *             if any id is out of the specified range [ID_MIN_SIZE, ID_MAX_SIZE]
     */
    public SDPMessageDataIds(int[] dataIds) {
        if (dataIds == null)
            throw new NullPointerException("dataIds is null");

        // Range checks run before copying, so a bad id leaves no partially built instance.
        for (int id : dataIds) {
            if (id < ID_MIN_SIZE)
                throw new IllegalArgumentException("id is less than " + ID_MIN_SIZE);

            if (id > ID_MAX_SIZE)
                throw new IllegalArgumentException("id is greater than " + ID_MAX_SIZE);
        }

        // Copied so that callers cannot mutate the stored IDs through their own array.
        this.dataIds = new int[dataIds.length];
        System.arraycopy(dataIds, 0, this.dataIds, 0, dataIds.length);
    }

    /**
     * Constructs a SDPMessageDataIds from the indicated SDPMessageDataIds
     * 
     * @param dataIds
     *            another instance of SDPMessageDataIds
     * @throws NullPointerException
     *             if dataIds is null
     */
    public SDPMessageDataIds(SDPMessageDataIds dataIds) {
        if (dataIds == null)
            throw new NullPointerException("dataDataIds is null");

        // getIds returns a fresh copy on every call, so this copies three times; the result is
        // still an independent array.
        this.dataIds = new int[dataIds.getIds().length];
        System.arraycopy(dataIds.getIds(), 0, this.dataIds, 0, dataIds.getIds().length);
    }

    /**
     * Returns the SDPMessageDataIds instance as a byte array
     * 
     * @return a byte array representing the instance
     */
    public byte[] getBytes() {
        final byte[] bytes = new byte[dataIds.length * ID_SIZE];
        for (int i = 0; i < dataIds.length; i++) {
            // Big-endian: the high byte comes first. Example: 0x1234 becomes 0x12, 0x34.
            bytes[i * ID_SIZE] = (byte) ((dataIds[i] & 0xff00) >> 8);
            bytes[i * ID_SIZE + 1] = (byte) (dataIds[i] & 0x00ff);
        }
        return bytes;
    }

    /**
     * Returns the data IDs as a integer array
     * 
     * @return the IDs stored in the instance
     */
    public int[] getIds() {
        final int[] ids = new int[dataIds.length];
        System.arraycopy(dataIds, 0, ids, 0, dataIds.length);
        return ids;
    }

    /**
     * Returns the size of the SDPMessageDataIds in bytes
     * 
     * @return an integer representing the size of the SDPMessageDataIds
     */
    public int getSize() {
        // Two bytes per ID, matching the length of the getBytes output.
        return dataIds.length * ID_SIZE;
    }

    @Override
    public String toString() {
        return '[' + "SDPMessageDataIds: " + '[' + "dataDataIds: " + Arrays.toString(getIds()) + ']' + ']';
    }
}
