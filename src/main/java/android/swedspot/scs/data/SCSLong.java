/*
 * Stores a long as 8 big-endian bytes through ByteBuffer; the private constructor provides the
 * zeroed buffer that the long constructor fills.
 */
package android.swedspot.scs.data;

import java.nio.ByteBuffer;

/**
 * This class represents a long type.
 * DataType.LONG
 *
 */
public class SCSLong extends AbstractSCSData {
    
    private SCSLong() {
        super(DataType.LONG, new byte[8]);
    }

    public SCSLong(byte[] value) {
        super(DataType.LONG, value);
    }
    
    public SCSLong(long value) {
        this();
        ByteBuffer.wrap(internalData).putLong(value);
    }
    
    public long getLongValue() {
        return ByteBuffer.wrap(internalData).getLong();
    }

}
