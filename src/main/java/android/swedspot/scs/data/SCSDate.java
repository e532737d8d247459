/*
 * Stores a date as its milliseconds since the epoch in 8 bytes, written and read big-endian
 * through ByteBuffer; the private constructor supplies the zeroed buffer that the Date constructor
 * fills.
 */
package android.swedspot.scs.data;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * This class represents a date type.
 * DataType.DATE
 *
 */
public class SCSDate extends AbstractSCSData {
    
    private SCSDate() {
        super(DataType.DATE, new byte[8]);
    }

    public SCSDate(byte[] value) {
        super(DataType.DATE, value);
    }
    
    public SCSDate(Date date) {
        this();
        ByteBuffer.wrap(internalData).putLong(date.getTime());
    }
    
    public Date getDateValue() {
        return new Date(ByteBuffer.wrap(internalData).getLong());
    }

}
