package android.swedspot.sdp.util;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for various ByteBuffer-methods.
 */
public final class ByteBufferUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ByteBufferUtil.class);

    private ByteBufferUtil() {
        // Private constructor so that this class can not be instantiated
    }

    /**
     * Creates a clone of the supplied ByteBuffer and allocates an additional
     * buffer space according to the supplied argument.
     * 
     * @param original
     *            the buffer to clone
     * @param newBufferCapacity
     *            the new buffer capacity, must not be smaller than the
     *            original buffer's capacity
     * @return the clone
     * @throws NullPointerException
     *             if original is null
     * @throws IllegalArgumentException
     *             if the supplied newBufferCapacity is less than the original
     *             byte buffer's capacity
     */
    public static ByteBuffer createCloneWithLargerCapacity(ByteBuffer original, int newBufferCapacity) {
        // The check avoids building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating a clone of buffer with size: " + newBufferCapacity);
        }

        if (original == null) {
            throw new NullPointerException("original is null");
        } else if (original.capacity() > newBufferCapacity) {
            throw new IllegalArgumentException("newBufferCapacity is less than orignal's capacity");
        }

        // Create a read-only copy of the supplied buffer. Via using the
        // read-only version we will be able to safely make any operations
        // without affecting the data buffer etc.
        ByteBuffer source = original.asReadOnlyBuffer();
        byte[] byteArray = new byte[newBufferCapacity];
        // flip sets limit to the old position and position to zero, so only bytes written before
        // original's position are copied. Bytes between position and limit are not copied. The
        // flip acts on the read-only view, so original's position and limit are unchanged.
        source.flip();
        if (source.hasRemaining()) {
            source.get(byteArray, 0, source.remaining());
        }
        ByteBuffer copy = ByteBuffer.wrap(byteArray);
        // The copy keeps original's write position; for example, with position 10 in a buffer of
        // capacity 16 grown to 32, bytes 0 to 9 are copied and writing continues at 10 with limit
        // 32.
        copy.position(original.position());

        return copy;
    }
}
