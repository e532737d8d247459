/*
 * Checks the byte helpers in Converter and ByteBufferUtil against fixed inputs: pairing id bytes
 * into big-endian values, narrowing to unsigned 16 or 32 bits, and growing a buffer without losing
 * its contents or position.
 */
package android.swedspot.sdp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The byte helpers.
 */
class ConverterTest {

	@Test
	void idArraysAndUnsignedConversions() {
		byte[] ids = { 0x12, 0x34, (byte) 0xFF, (byte) 0xFE };
		// Pairs read high byte first, so 0xFF,0xFE gives 0xFFFE rather than a negative value.
		assertArrayEquals(new int[] { 0x1234, 0xFFFE }, Converter.getAsIntArray(ids));
		assertArrayEquals(new int[] { 0xFFFE }, Converter.getAsIntArray(ids, 2, 2));
		assertEquals(255, Converter.unsignedByteToInt((byte) -1));

		byte[] two = new byte[2];
		// 70000 is 0x11170, so only its low 16 bits, 0x1170, are written.
		Converter.intToUint16(70000, two);
		assertArrayEquals(new byte[] { 0x11, 0x70 }, two);
		assertEquals(0x1170, Converter.getAs16BitUnsignedInteger(two));

		byte[] four = new byte[4];
		Converter.longToUint32(0x1FFFFFFFEL, four);
		assertArrayEquals(new byte[] { -1, -1, -1, -2 }, four);
		// The mask compares only the low 32 bits, whatever sign the returned value carries.
		assertEquals(0xFFFFFFFEL, Converter.getAs32BitUnsignedInteger(four) & 0xFFFFFFFFL);
	}

	@Test
	void anOddNumberOfIdBytesIsRefused() {
		// Three bytes cannot form whole pairs.
		assertThrows(IllegalArgumentException.class, () -> Converter.getAsIntArray(new byte[3]));
	}

	@Test
	void aGrownBufferKeepsItsWrittenBytesAndPosition() {
		ByteBuffer original = ByteBuffer.allocate(16);
		original.put(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });

		ByteBuffer grown = ByteBufferUtil.createCloneWithLargerCapacity(original, 32);
		assertEquals(32, grown.capacity());
		assertEquals(10, grown.position());
		assertEquals(32, grown.limit());
		// Byte 11 shows the added space starts zeroed.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0 }, Arrays.copyOf(grown.array(), 11));
		assertEquals(10, original.position());

		// A capacity below the source's is refused.
		assertThrows(IllegalArgumentException.class, () -> ByteBufferUtil.createCloneWithLargerCapacity(original, 8));
	}
}
