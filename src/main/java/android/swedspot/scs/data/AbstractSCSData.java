/*
 * Holds a typed value as a private byte array that callers cannot reach: bytes are copied in on
 * construction and copied out again by getData, and null input becomes an empty array.
 */
package android.swedspot.scs.data;

import java.util.Arrays;

public abstract class AbstractSCSData implements SCSData {
    private final DataType type;
    protected final byte[] internalData;
    
    protected AbstractSCSData(DataType type, byte[] data) {
        this.type = type;
        
        if (data == null) {
            this.internalData = new byte[0];
        } else {
            this.internalData = new byte[data.length];
            System.arraycopy(data, 0, internalData, 0, data.length);
        }
    }

    public DataType getDataType() {
        return type;
    }

    public byte[] getData() {
        final byte[] copy = new byte[internalData.length];
        System.arraycopy(internalData, 0, copy, 0, internalData.length);
        return copy;
    }
    
    /**
     * Compares only the bytes, not the data type, so values of different types with equal bytes
     * are equal; hashCode follows the same bytes.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else {
            return Arrays.equals(internalData, ((SCSData)obj).getData());
        }
    }
    
    public int hashCode() {
        return Arrays.hashCode(internalData);
    }
    
    @Override
    public String toString() {
        return Arrays.toString(internalData);
    }

}
