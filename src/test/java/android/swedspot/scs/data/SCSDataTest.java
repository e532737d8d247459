/*
 * Tests that each SCSData type survives a trip through its DataType and its bytes by way of
 * SCSFactory.create. It also tests that a byte array of the wrong length for a fixed-size type
 * gives null, and that unsupported string encodings and unreadable string or image bytes throw
 * IllegalArgumentException.
 */
package android.swedspot.scs.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import android.swedspot.scs.SCSFactory;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Typed values through SCSFactory.create.
 */
class SCSDataTest {

	@SuppressWarnings("unchecked")
	private static <T extends SCSData> T roundTrip(T value) {
		// Rebuilds the value from only its DataType and its bytes, as a receiver would.
		SCSData read = SCSFactory.create(value.getDataType(), value.getData());
		assertEquals(value.getClass(), read.getClass());
		// The unchecked cast follows the class check above.
		return (T) read;
	}

	@Test
	void eachValueRoundTripsThroughItsBytes() {
		// 200 is above a signed byte's 127, so it comes back as 200 only if it is read as
		// unsigned.
		Uint8 uint8 = roundTrip(new Uint8(200));
		assertEquals(200, uint8.getIntValue());
		assertEquals(200, uint8.getShortValue());
		assertEquals(200L, uint8.getLongValue());
		// 50000 is above a signed short's 32767.
		assertEquals(50000, roundTrip(new Uint16(50000)).getIntValue());
		assertEquals(123456789, roundTrip(new Uint32(123456789L)).getIntValue());
		assertTrue(roundTrip(new SCSBoolean(true)).getBooleanValue());
		assertEquals((short) -2, roundTrip(new SCSShort((short) -2)).getShortValue());
		assertEquals(-100000, roundTrip(new SCSInteger(-100000)).getIntValue());
		assertEquals(Long.MIN_VALUE + 1, roundTrip(new SCSLong(Long.MIN_VALUE + 1)).getLongValue());
		assertEquals(1.5f, roundTrip(new SCSFloat(1.5f)).getFloatValue());
		assertEquals(Math.PI, roundTrip(new SCSDouble(Math.PI)).getDoubleValue());
		assertEquals(new Date(1234567890123L), roundTrip(new SCSDate(new Date(1234567890123L))).getDateValue());
		assertEquals("h\u00e9", roundTrip(new SCSString("h\u00e9")).getStringValue());
		for (Charset charset : new Charset[] { StandardCharsets.UTF_8, StandardCharsets.US_ASCII,
				StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16BE, StandardCharsets.UTF_16LE,
				StandardCharsets.UTF_16 }) {
			// US_ASCII cannot encode the accented letter, so that charset gets plain ASCII text.
			String text = (charset == StandardCharsets.US_ASCII) ? "hi" : "h\u00e9";
			// The charset name is the failure message, so a failing charset is named in the
			// report.
			assertEquals(text, roundTrip(new SCSString(text, charset)).getStringValue(), charset.name());
		}
		SCSImage image = roundTrip(new SCSImage(new byte[] { 9, 8 }, SCSImage.ImageDataType.GIF));
		assertEquals(SCSImage.ImageDataType.GIF, image.getImageType());
		assertArrayEquals(new byte[] { 9, 8 }, image.getImageValue());
		assertArrayEquals(new byte[] { 1, 2 }, roundTrip(new Blob(new byte[] { 1, 2 })).getData());
	}

	@Test
	void wrongLengthsGiveNullAndUnsupportedEncodingsAreRefused() {
		// Each length differs from the type's fixed size, and create answers null rather than
		// throwing.
		assertNull(SCSFactory.create(DataType.UINT8, new byte[2]));
		assertNull(SCSFactory.create(DataType.UINT16, new byte[1]));
		assertNull(SCSFactory.create(DataType.UINT32, new byte[3]));
		assertNull(SCSFactory.create(DataType.BOOLEAN, new byte[0]));
		assertNull(SCSFactory.create(DataType.SHORT, new byte[4]));
		assertNull(SCSFactory.create(DataType.INTEGER, new byte[8]));
		assertNull(SCSFactory.create(DataType.FLOAT, new byte[2]));
		assertNull(SCSFactory.create(DataType.LONG, new byte[4]));
		assertNull(SCSFactory.create(DataType.DOUBLE, new byte[7]));
		assertNull(SCSFactory.create(DataType.DATE, new byte[9]));

		// UTF-32 is not one of the charsets the loop above accepts.
		assertThrows(IllegalArgumentException.class, () -> new SCSString("x", Charset.forName("UTF-32")));
		// The lambda covers both construction and decoding, so either step may be the one that
		// throws.
		assertThrows(IllegalArgumentException.class, () -> new SCSString(new byte[] { 9, 'x' }).getStringValue());
		assertThrows(IllegalArgumentException.class, () -> new SCSImage(new byte[] { 5, 1 }).getImageType());
	}
}
