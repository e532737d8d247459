/*
 * Stores a short as 2 big-endian bytes through ByteBuffer; the private constructor provides the
 * zeroed buffer that the short constructor fills.
 */
package android.swedspot.scs.data;

import java.nio.ByteBuffer;

/**
 * This class represents a short type.
 * DataType.SHORT
 *
 */
public class SCSShort extends AbstractSCSData {
    
    private SCSShort() {
        super(DataType.SHORT, new byte[2]);
    }

    public SCSShort(byte[] value) {
        super(DataType.SHORT, value);
    }
    
    public SCSShort(short value) {
        this();
        ByteBuffer.wrap(internalData).putShort(value);
    }
    
    public short getShortValue() {
        return ByteBuffer.wrap(internalData).getShort();
    }

}
