package android.swedspot.sdp.observer;

import android.swedspot.sdp.constants.Constants;
import android.swedspot.sdp.util.ByteBufferUtil;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//TODO Check for magic numbers

/**
 * Container for all client-related data.
 * 
 * Keeps track of the set of provided signal IDs and the bytes that have not yet been parsed.
 * 
 * 
 */
public class SDPClientHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(SDPClientHandle.class);

    /**
     * Not synchronized; callers must ensure single-threaded access.
     */
    private final Set<Integer> clientProvides = new HashSet<Integer>();

    private final SDPNode node;

    private ByteBuffer buffer;

    /**
     * Constructs a SDPClientHandle from an SDPNode
     * 
     * @param node
     *            the node for the client
     * @throws NullPointerException
     *             if node is null
     */
    public SDPClientHandle(SDPNode node) {
        if (node == null)
            throw new NullPointerException("node is null");

        this.node = node;
        // Starts as a heap buffer, while resetBuffer allocates a direct buffer.
        this.buffer = ByteBuffer.allocate(Constants.DEFAULT_NW_BUFFER_SIZE);
    }

    /**
     * Get the node for this SDPClientHandle
     * 
     * @return the node
     */
    public SDPNode getNode() {
        return node;
    }

    /**
     * Get the current ByteBuffer for this SDPClientHandle
     * 
     * @return the ByteBuffer
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Resizes the buffer to the indicated capacity
     * 
     * @param newBufferCapacity
     *            the new capacity (bytes)
     * @return the new ByteBuffer
     */
    public ByteBuffer resizeBuffer(int newBufferCapacity) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resizing buffer to: " + newBufferCapacity);
        }
        // The handle's buffer is replaced, so references obtained earlier from getBuffer become
        // stale.
        buffer = ByteBufferUtil.createCloneWithLargerCapacity(buffer, newBufferCapacity);
        return buffer;
    }

    /**
     * Reset the ByteBuffer to the default capacity of 4096 bytes
     */
    public void resetBuffer() {
        // Unread bytes are discarded and the previous capacity is lost.
        buffer = ByteBuffer.allocateDirect(Constants.DEFAULT_NW_BUFFER_SIZE);
    }

    /**
     * Register the actual galaxy id:s that a client is a provider of.
     * 
     * @param signalIds
     *            ids of provided signals
     */
    public void addProvideIds(int... signalIds) {
        for (int signalId : signalIds) {
            // Duplicate IDs are stored once, since this is a set.
            clientProvides.add(signalId);
        }
    }

    /**
     * Removed provider id:s.
     * 
     * @param signalIds
     *            signals that client is no longer providing data for
     */
    public void removeProvideIds(int... signalIds) {
        for (int signalId : signalIds) {
            // IDs that are not present are ignored.
            clientProvides.remove(signalId);
        }
    }

    /**
     * Get the signal IDs that the client provides data for
     * 
     * @return a Set of the provided IDs
     */
    public Set<Integer> getProvidedIds() {
        // Returns the live, mutable set rather than a copy.
        return clientProvides;
    }

    @Override
    public String toString() {
        return '[' + "SDPClientHandle: " + '[' + node.toString() + ", " + buffer.toString() + ']' + ']';
    }
}
