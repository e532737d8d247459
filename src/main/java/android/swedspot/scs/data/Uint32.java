/*
 * Holds an unsigned 32-bit value in 4 bytes, converted to and from Java numbers by Converter;
 * getIntValue returns the result as a Java int.
 */
package android.swedspot.scs.data;

import android.swedspot.sdp.util.Converter;

public final class Uint32 extends AbstractSCSData {
    private Uint32() {
        super(DataType.UINT32, new byte[4]);
    }

    public Uint32(final byte[] data) {
        super(DataType.UINT32, data);
        // This length check only runs when assertions are enabled.
        assert data.length == 4;
    }

    public Uint32(final short data) {
        this();
        Converter.shortToUint32(data, internalData);
    }

    public Uint32(final int data) {
        this();
        Converter.intToUint32(data, internalData);
    }

    public Uint32(final long data) {
        this();
        Converter.longToUint32(data, internalData);
    }

    public int getIntValue() {
        return Converter.getAs32BitUnsignedInteger(internalData);
    }
}
