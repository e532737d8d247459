/*
 * Stores a double as 8 big-endian bytes through ByteBuffer; the private constructor provides the
 * zeroed buffer that the double constructor then writes into.
 */
package android.swedspot.scs.data;

import java.nio.ByteBuffer;

/**
 * This class represents a double type.
 * DataType.DOUBLE
 *
 */
public class SCSDouble extends AbstractSCSData {
    
    private SCSDouble() {
        super(DataType.DOUBLE, new byte[8]);
    }

    public SCSDouble(byte[] value) {
        super(DataType.DOUBLE, value);
    }
    
    public SCSDouble(double value) {
        this();
        ByteBuffer.wrap(internalData).putDouble(value);
    }
    
    public double getDoubleValue() {
        return ByteBuffer.wrap(internalData).getDouble();
    }

}
