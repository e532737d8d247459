/*
 * Stores a float as 4 big-endian bytes through ByteBuffer; the private constructor provides the
 * zeroed buffer that the float constructor writes into.
 */
package android.swedspot.scs.data;

import java.nio.ByteBuffer;

/**
 * This class represents a float type.
 * DataType.FLOAT
 *
 */
public class SCSFloat extends AbstractSCSData {
    
    private SCSFloat() {
        super(DataType.FLOAT, new byte[4]);
    }

    public SCSFloat(byte[] value) {
        super(DataType.FLOAT, value);
    }
    
    public SCSFloat(float value) {
        this();
        ByteBuffer.wrap(internalData).putFloat(value);
    }
    
    public float getFloatValue() {
        return ByteBuffer.wrap(internalData).getFloat();
    }

}
