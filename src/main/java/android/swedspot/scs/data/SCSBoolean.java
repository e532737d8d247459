/*
 * Stores a boolean as one byte, 1 for true and 0 for false; on reading, any byte other than 1
 * counts as false.
 */
package android.swedspot.scs.data;

/**
 * This class represents a boolean type.
 * DataType.BOOLEAN
 *
 */
public class SCSBoolean extends AbstractSCSData {

    public SCSBoolean(byte[] value) {
        super(DataType.BOOLEAN, value);
    }
    
    public SCSBoolean(boolean value) {
        super(DataType.BOOLEAN, (value) ? new byte[] {1} : new byte[] {0});
    }
    
    public boolean getBooleanValue() {
        return internalData[0] == 1;
    }

}
