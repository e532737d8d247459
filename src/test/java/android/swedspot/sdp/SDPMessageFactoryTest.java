/*
 * Tests the byte layout that SDPMessageFactory writes and reads: a header byte, then two-byte data
 * ids written high byte first, then any payload. A single DATA id goes in a short header and a
 * list of ids in a long header. Malformed input is refused in both directions.
 */
package android.swedspot.sdp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import android.swedspot.sdp.model.SDPMessage;
import android.swedspot.sdp.model.SDPMessagePackedData;

import org.junit.jupiter.api.Test;

/**
 * The wire format.
 */
class SDPMessageFactoryTest {

	@Test
	void shortAndLongHeadersRoundTrip() {
		SDPMessage data = SDPMessageFactory.createSDPMessageData(300,
				new SDPMessagePackedData(new byte[] { 1, 2, 3 }));
		byte[] bytes = SDPMessageFactory.marshall(data);
		// 300 is 0x012C, so the id goes out as 0x01 then 0x2C, and the three payload bytes follow
		// unchanged.
		assertArrayEquals(new byte[] { 0x06, 0x01, 0x2C, 1, 2, 3 }, bytes);
		SDPMessage read = SDPMessageFactory.unmarshall(bytes);
		assertEquals(SDPMessageType.DATA, read.getMessageHeader().getMessageType());
		assertFalse(read.getMessageHeader().getMessageFlags().isSdpFlagsLongHeaderBitSet());
		assertArrayEquals(new int[] { 300 }, read.getMessageHeader().getDataIds().getIds());
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getPackedData().getPackedData());

		SDPMessage provide = SDPMessageFactory.createSDPMessageProvide(
				SDPMessageFactory.createSDPMessageDataIds(new int[] { 5, 0xFFFE }));
		bytes = SDPMessageFactory.marshall(provide);
		assertArrayEquals(new byte[] { 0x17, 0, 5, (byte) 0xFF, (byte) 0xFE }, bytes);
		read = SDPMessageFactory.unmarshall(bytes);
		assertEquals(SDPMessageType.PROVIDE, read.getMessageHeader().getMessageType());
		assertTrue(read.getMessageHeader().getMessageFlags().isSdpFlagsLongHeaderBitSet());
		assertArrayEquals(new int[] { 5, 0xFFFE }, read.getMessageHeader().getDataIds().getIds());
		assertEquals(0, read.getPackedData().getSize());
	}

	@Test
	void onlyDataCarriesAPayloadInAShortHeader() {
		// A QUERY for 0xFFFF marshals to the header byte and the id alone, with no payload.
		byte[] bytes = SDPMessageFactory.marshall(SDPMessageFactory.createSDPMessageQuery(0xFFFF));
		assertArrayEquals(new byte[] { 0x03, (byte) 0xFF, (byte) 0xFF }, bytes);

		// The two bytes after a SUBSCRIBE's id are not taken as payload.
		SDPMessage read = SDPMessageFactory.unmarshall(new byte[] { 0x00, 0, 5, 9, 9 });
		assertEquals(SDPMessageType.SUBSCRIBE, read.getMessageHeader().getMessageType());
		assertArrayEquals(new int[] { 5 }, read.getMessageHeader().getDataIds().getIds());
		assertEquals(0, read.getPackedData().getSize());
	}

	@Test
	void malformedMessagesAreRejected() {
		// After 0x06, which reads above as a short DATA header, a single byte cannot hold a
		// two-byte id.
		assertThrows(IllegalArgumentException.class, () -> SDPMessageFactory.unmarshall(new byte[] { 0x06, 0 }));
		assertThrows(IllegalArgumentException.class, () -> SDPMessageFactory.unmarshall(new byte[] { 0x08, 0, 1 }));

		// Built with the constructor rather than a factory method, so that a DATA message with two
		// ids exists and marshall can refuse it.
		SDPMessage twoIdData = new SDPMessage(SDPMessageFactory.createSDPMessageFlags((byte) 1), SDPMessageType.DATA,
				SDPMessageFactory.createSDPMessageDataIds(new int[] { 1, 2 }), new SDPMessagePackedData(new byte[0]));
		assertThrows(IllegalArgumentException.class, () -> SDPMessageFactory.marshall(twoIdData));
	}
}
