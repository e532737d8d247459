/*
 * Stores an int as 4 big-endian bytes through ByteBuffer, so 1 becomes 00 00 00 01; the private
 * constructor supplies the zeroed buffer.
 */
package android.swedspot.scs.data;

import java.nio.ByteBuffer;

/**
 * This class represents an int type.
 * DataType.INTEGER
 *
 */
public class SCSInteger extends AbstractSCSData {
    
    private SCSInteger() {
        super(DataType.INTEGER, new byte[4]);
    }

    public SCSInteger(byte[] value) {
        super(DataType.INTEGER, value);
    }
    
    public SCSInteger(int value) {
        this();
        ByteBuffer.wrap(internalData).putInt(value);
    }
    
    public int getIntValue() {
        return ByteBuffer.wrap(internalData).getInt();
    }

}
