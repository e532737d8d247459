/*
 * Holds an unsigned 8-bit value in one byte; the byte constructor stores its argument as given,
 * while the short, int and long constructors go through Converter.
 */
package android.swedspot.scs.data;

import android.swedspot.sdp.util.Converter;

public final class Uint8 extends AbstractSCSData {
    
    private Uint8() {
        super(DataType.UINT8, new byte[1]);
    }

    public Uint8(final byte[] data) {
        super(DataType.UINT8, data);
        // This length check only runs when assertions are enabled.
        assert data.length == 1;
    }

    public Uint8(final byte data) {
        this();
        internalData[0] = data;
    }

    public Uint8(final short data) {
        this();
        Converter.shortToUint8(data, internalData);
    }

    public Uint8(final int data) {
        this();
        Converter.intToUint8(data, internalData);
    }

    public Uint8(final long data) {
        this();
        Converter.longToUint8(data, internalData);
    }
    
    /**
     * Returns the raw signed byte, so a stored 0xFF reads as -1 here; the other getters go through
     * Converter.unsignedByteToInt instead.
     */
    public byte getByteValue() {
    	return internalData[0];
    }
    
    public short getShortValue() {
        return (short)Converter.unsignedByteToInt(internalData[0]);
    }
    
    public int getIntValue() {
        return Converter.unsignedByteToInt(internalData[0]);
    }
    
    public long getLongValue() {
        return Converter.unsignedByteToInt(internalData[0]);
    }
}
