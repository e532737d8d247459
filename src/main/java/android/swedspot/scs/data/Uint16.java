/*
 * Holds an unsigned 16-bit value in 2 bytes, converted to and from Java numbers by Converter.
 */
package android.swedspot.scs.data;

import android.swedspot.sdp.util.Converter;

public final class Uint16 extends AbstractSCSData {
    private Uint16() {
        super(DataType.UINT16, new byte[2]);
    }

    public Uint16(final byte[] data) {
        super(DataType.UINT16, data);
        // This length check only runs when assertions are enabled.
        assert data.length == 2;
    }

    public Uint16(final short data) {
        this();
        Converter.shortToUint16(data, internalData);
    }

    public Uint16(final int data) {
        this();
        Converter.intToUint16(data, internalData);
    }

    public Uint16(final long data) {
        this();
        Converter.longToUint16(data, internalData);
    }

    public short getShortValue() {
        return Converter.getAs16BitUnsignedInteger(internalData);
    }

    /**
     * Masking with 0xFFFF undoes sign extension, so a short of -1 from getShortValue reads here as
     * 65535.
     */
    public int getIntValue() {
        return Converter.getAs16BitUnsignedInteger(internalData) & 0xFFFF;
    }
}
