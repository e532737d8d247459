package android.swedspot.sdp.util;

/**
 * Conversions between byte arrays and Java integer types.
 */
public final class Converter {
    private Converter() {
    }

    /**
     * Returns a copy of the supplied byte array as an integer array.
     * 
     * @param byteArray the byte array to return an int array based on
     * @return an array of integers based on the supplied byte array
     * @throws NullPointerException if byteArray is null
     * @see #getAsIntArray(byte[], int, int)
     */
    public static int[] getAsIntArray(byte[] byteArray) {
        // Converts the whole array; an odd length throws IllegalArgumentException.
        return getAsIntArray(byteArray, 0, byteArray.length);
    }

    /**
     * Converts a byte array containing unsigned 16 bit integers to an int array
     * containing these unsigned 16 bit integers.
     * <p>
     * The endian-ness is not taken into account. The most significant bits of a
     * 16 bit sequence of a value is stored as the first element in the array
     * while the least significant are stored as the second element. So the data
     * array
     * 
     * <pre>
     * byte[] contents = new byte[] { (byte) 0x12, (byte) 0x34 };
     * </pre>
     * 
     * would result in the following integer array
     * 
     * <pre>
     * int[] actualResult = getAsIntArray(contents);
     * int[] expectedResult = new int[] { 0x1234 };
     * assertTrue(Arrays.equals(expectedResult, actualResult));
     * </pre>
     * 
     * @param byteArray the data containing the unsigned 16 bit integers. Note that
     * <i>actual size / 2 <= Integer.MAX_VALUE</i>. This is guaranteed if
     * <i>actual size <= Integer.MAX_VALUE - Integer.MAX_VALUE % 2 </i>.
     * @param from the index of the first byte to include, inclusive.
     * @param length the number of bytes to include. The from index plus this
     * value must be less than or equal to the actual size of the array.
     * @return the integer array representation of the incoming byte array
     * @throws NullPointerException if byteArray is null
     * @throws IllegalArgumentException if length is an uneven number
     */
    public static int[] getAsIntArray(byte[] byteArray, int from, int length) {
        if (byteArray == null) {
            throw new NullPointerException("byteArray is null");
        }

        // Each output value needs two bytes. No bounds check is made on from and length, so a
        // range beyond the array throws ArrayIndexOutOfBoundsException part way through.
        if (length % 2 != 0) {
            throw new IllegalArgumentException("uneven number of bytes");
        }

        final int nrOfElems = length / 2;
        // Do the actual conversion
        final int[] copy = new int[nrOfElems];
        for (int i = 0; i < nrOfElems; i++) {
            // Masking with 0xff stops sign extension; without it byte 0x80 would become -128 and
            // set the high bits of the result.
            int msb = byteArray[i * 2 + from] & 0xff;
            int lsb = byteArray[i * 2 + 1 + from] & 0xff;
            // Big-endian pairs: bytes 0x12, 0x34 give 0x1234 = 4660, always in 0 to 65535.
            int value = (msb << 8 | lsb) & 0xFFFF;
            copy[i] = value;
        }

        return copy;
    }

    /**
     * Converts a byte array of an unsigned 16-bit integer into a Java short
     * value.
     * 
     * @param byteArray
     *            the byte array to convert.
     * @return the short value that the byte array represents
     */
    public static short getAs16BitUnsignedInteger(byte[] byteArray) {
        // No length check: extra leading bytes are shifted past 16 bits and dropped when narrowed
        // to short. The result is signed, so bytes 0xFF, 0xFE give -2, not 65534.
        short finalShortValue = 0;
        // There are 8 bits in a byte. We need to shift the actual value by
        // 8 bits
        int bitSize = 8 * byteArray.length;

        for (int i = 0; i < byteArray.length; i++) {
            // Big-endian: the first byte gets the largest shift. For two bytes the shifts are 8
            // then 0.
            finalShortValue += (byteArray[i] & 0xff) << (bitSize - (8 * (i + 1)));
        }
        return finalShortValue;
    }

    /**
     * Converts a byte array of an unsigned 32-bit integer into a Java int
     * value.
     * 
     * @param byteArray
     *            the byte array to convert.
     * @return the int value that the byte array represents
     */
    public static int getAs32BitUnsignedInteger(byte[] byteArray) {
        // Bytes 0xFF, 0xFF, 0xFF, 0xFE give -2, because Java has no unsigned int; use a long mask
        // to read it as 4294967294. With more than four bytes, Java takes shift counts modulo 32,
        // so the early bytes wrap round into low bits.
        int finalIntegerValue = 0;
        // There are 8 bits in a byte. We need to shift the actual value by
        // 8 bits
        int bitSize = 8 * byteArray.length;

        for (int i = 0; i < byteArray.length; i++) {
            finalIntegerValue += (byteArray[i] & 0xff) << (bitSize - (8 * (i + 1)));
        }

        return finalIntegerValue;
    }

    /**
     * Converts an unsigned byte to an java integer.
     * 
     * @param unsignedByte
     *            the unsigned byte to convert
     * @return a java integer representing the supplied unsigned byte
     */
    public static int unsignedByteToInt(byte unsignedByte) {
        // 0xff mask maps byte -1 to 255, so the result is always 0 to 255.
        return (unsignedByte & 0xff);
    }

    /**
     * Converts a Java short value to an unsigned 8-bit integer.
     * Note that the output array must have at least 1 element.
     * @param value the value to convert.
     * @param array the destination for the converted value.
     */
    public static void shortToUint8(short value, byte array[]) {
        // Keeps only the low 8 bits; 300 is written as 44.
        array[0] = (byte) (value);
    }

    /**
     * Converts a Java int value to an unsigned 8-bit integer.
     * Note that the output array must have at least 1 element.
     * @param value the value to convert.
     * @param array the destination for the converted value.
     */
    public static void intToUint8(int value, byte array[]) {
        array[0] = (byte) (value);
    }

    /**
     * Converts a Java long value to an unsigned 8-bit integer.
     * Note that the output array must have at least 1 element.
     * Note that the value has to fit in order to do the conversion properly.
     * @param value the value to convert.
     * @param array the destination for the converted value.
     */
    public static void longToUint8(long value, byte array[]) {
        array[0] = (byte) (value);
    }
    
    /**
     * Converts a Java short value to an unsigned 16-bit integer.
     * Note that the output array must have at least 2 elements.
     * @param value the value to convert.
     * @param array the destination for the converted value.
     */
    public static void shortToUint16(short value, byte array[]) {
        // The value is widened to int before masking, so -1 writes 0xFF, 0xFF. The byte cast drops
        // any high bits left by the shift.
        array[0] = (byte) ((value & 0xFF00) >> 8);
        array[1] = (byte) ((value & 0x00FF));
    }

    /**
     * Converts a Java int value to an unsigned 16-bit integer.
     * Note that the output array must have at least 2 elements.
     * @param value the value to convert.
     * @param array the destination for the converted value.
     */
    public static void intToUint16(int value, byte array[]) {
        // Bits above 16 are dropped; 70000 (0x11170) is written as 0x11, 0x70.
        array[0] = (byte) ((value & 0x0000FF00) >> 8);
        array[1] = (byte) ((value & 0x000000FF));
    }

    /**
     * Converts a Java long value to an unsigned 16-bit integer.
     * Note that the output array must have at least 2 elements.
     * Note that the value has to fit in order to do the conversion properly.
     * @param value the value to convert.
     * @param array the destination for the converted value.
     */
    public static void longToUint16(long value, byte array[]) {
        array[0] = (byte) ((value & 0x0000FF00) >> 8);
        array[1] = (byte) ((value & 0x000000FF));
    }
    
    /**
     * Converts a Java short value to an unsigned 32-bit integer.
     * Note that the output array must have at least 4 elements.
     * @param value the value to convert.
     * @param array the destination for the converted value.
     */
    public static void shortToUint32(short value, byte array[]) {
        // Upper bytes are always zero, so a negative short is written as its 16-bit pattern, not
        // its sign-extended 32-bit one; -1 gives 0, 0, 0xFF, 0xFF.
        array[0] = 0;
        array[1] = 0;
        array[2] = (byte) ((value & 0x0000FF00) >> 8);
        array[3] = (byte) ((value & 0x000000FF));
    }
    
    /**
     * Converts a Java int value to an unsigned 32-bit integer.
     * Note that the output array must have at least 4 elements.
     * @param value the value to convert.
     * @param array the destination for the converted value.
     */
    public static void intToUint32(int value, byte array[]) {
        // The mask 0xFF000000 is a negative int and the shift is arithmetic, but the byte cast
        // keeps only the low 8 bits, so the top byte is still right.
        array[0] = (byte) ((value & 0xFF000000) >> 24);
        array[1] = (byte) ((value & 0x00FF0000) >> 16);
        array[2] = (byte) ((value & 0x0000FF00) >> 8);
        array[3] = (byte) ((value & 0x000000FF));
    }
    
    /**
     * Converts a Java long value to an unsigned 32-bit integer.
     * Note that the output array must have at least 4 elements.
     * Note that the value has to fit in order to do the conversion properly.
     * @param value the value to convert.
     * @param array the destination for the converted value.
     */
    public static void longToUint32(long value, byte array[]) {
        // The long masks keep only the low 32 bits; 0x100000001L is written as 0, 0, 0, 1.
        array[0] = (byte) ((value & 0xFF000000L) >> 24);
        array[1] = (byte) ((value & 0x00FF0000L) >> 16);
        array[2] = (byte) ((value & 0x0000FF00L) >> 8);
        array[3] = (byte) ((value & 0x000000FFL));
    }
}
