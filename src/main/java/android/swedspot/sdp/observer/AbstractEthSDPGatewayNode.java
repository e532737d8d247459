package android.swedspot.sdp.observer;

import android.swedspot.sdp.SDPMessageFactory;
import android.swedspot.sdp.constants.Constants;
import android.swedspot.sdp.exception.BrokenSocketException;
import android.swedspot.sdp.exception.SDPRuntimeException;
import android.swedspot.sdp.model.SDPMessage;
import android.swedspot.sdp.routing.SDPNodeEthAddress;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class provides the basis to build a gateway node between Ethernet and SDP
 */
public abstract class AbstractEthSDPGatewayNode extends SDPNodeImpl implements SDPGatewayNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEthSDPGatewayNode.class);
    protected SDPNode router;
    protected SDPNodeEthAddress address;
    protected SDPConnectionListener connectionListener;
    protected AtomicBoolean isRunning = new AtomicBoolean(false);

    /*
     * (non-Javadoc)
     * 
     * @see android.swedspot.sdp.observer.SDPGatewayNode#setConnectionListener(android.swedspot.sdp.observer.
     * SDPConnectionListener)
     */
    @Override
    public void setConnectionListener(SDPConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Send a query message to a remote SDP node.
     * <p>
     * NOTE: this method does not handle encoding
     * 
     * @param socketChannel
     *            the socket to send the query to
     */
    protected void sendQuery(SocketChannel socketChannel) throws BrokenSocketException {
        // Queries all IDs using 0xffff, which is the ID_MAX_SIZE bound.
        SDPMessage query = SDPMessageFactory.createSDPMessageQuery(0xffff);
        sendNetsockMessage(query, socketChannel);

    }

    /**
     * Sends a SDPMessage over a Netsock-supported socket.
     * <p>
     * NOTE: this method does not handle encoding
     * 
     * @param message
     *            the message to send as Host Byte Order
     * @param socketChannel
     *            the socket to send the SDPMessage to
     * @throws IllegalArgumentException
     *             if the SDPMessage size is 0
     * @throws NullPointerException
     *             if any argument is null
     */
    protected void sendNetsockMessage(SDPMessage message, SocketChannel socketChannel) throws BrokenSocketException {
        if (socketChannel == null)
            throw new NullPointerException("socketChannel is null");

        // A null message throws NullPointerException here, through getSize.
        final int messageSize = message.getSize();

        if (messageSize == 0)
            throw new IllegalArgumentException("Message size was 0");

        byte[] messageBytes;

        // Frame layout: a 0 byte and a 1-byte length for sizes up to 255; otherwise a 2 byte and a
        // 4-byte big-endian length. Example: size 300 gives the prefix 2,0,0,1,0x2C.
        if (messageSize > 0xff) { // First byte signals long or short length.
            messageBytes = new byte[5 + messageSize];
            messageBytes[0] = Constants.NET_SOCKET_LONG_MESSAGE; // Extended length
            messageBytes[1] = (byte) (((messageSize & 0xff00_0000) >> 24) & 0xff);
            messageBytes[2] = (byte) (((messageSize & 0x00ff_0000) >> 16) & 0xff);
            messageBytes[3] = (byte) (((messageSize & 0x0000_ff00) >> 8) & 0xff);
            messageBytes[4] = (byte) (((messageSize & 0x0000_00ff)) & 0xff);
            SDPMessageFactory.marshall(message, messageBytes, 5);
        }
        else {
            messageBytes = new byte[2 + messageSize];
            messageBytes[0] = Constants.NET_SOCKET_SHORT_MESSAGE; // Short length
            messageBytes[1] = (byte) (((messageSize & 0x0000_ff)) & 0xff);
            SDPMessageFactory.marshall(message, messageBytes, 2);
        }

        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(messageBytes);

            // Locking on the channel keeps concurrent writers from interleaving frames, as long as
            // every writer locks the same object.
            synchronized (socketChannel) {
                // A single write may send only part of the buffer, so the loop repeats until all
                // of it is written.
                while (byteBuffer.hasRemaining()) {
                    socketChannel.write(byteBuffer);
                }
            }

        }
        catch (ClosedChannelException closedChannelException) {
            // A channel closed by another thread is only logged, and the message is dropped
            // without an error reaching the caller.
            LOGGER.info("Channel was closed from another thread: " + closedChannelException.getMessage());
        }
        catch (IOException e) {
            throw new BrokenSocketException(e);
        }
    }

    /**
     * Sends the ping-array to the indicated SocketChannel. This indicates alive to the other side of the SocketChannel.
     * <p>
     * NOTE: this method does not handle encoding
     * 
     * @param socketChannel
     *            the channel to send a PING to
     */
    protected void sendPing(SocketChannel socketChannel) throws BrokenSocketException {

        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(Constants.PING_ARRAY);

            synchronized (socketChannel) {
                while (byteBuffer.hasRemaining()) {
                    socketChannel.write(byteBuffer);
                }
            }

        }
        catch (ClosedChannelException closedChannelException) {
            LOGGER.info("Channel was closed from another thread: " + closedChannelException.getMessage());
        }
        catch (IOException e) {
            throw new BrokenSocketException(e);
        }
    }

    /**
     * Send the pong-array to the indicated SocketChannel. This indicates alive to the other side of the SocketChannel.
     * <p>
     * NOTE: this method does not handle encoding
     * 
     * @param socketChannel
     *            socket to send the PONG to
     * @throws BrokenSocketException
     *             if there is an I/O error
     */
    protected void sendPong(SocketChannel socketChannel) throws BrokenSocketException {
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(Constants.PONG_ARRAY);

            synchronized (socketChannel) {
                while (byteBuffer.hasRemaining()) {
                    socketChannel.write(byteBuffer);
                }
            }

        }
        catch (ClosedChannelException closedChannelException) {
            LOGGER.info("Channel was closed from another thread: " + closedChannelException.getMessage());
        }
        catch (IOException e) {
            throw new BrokenSocketException(e);
        }
    }

    /**
     * This method is used to parse a greeting message from a SDPNode.
     * <p>
     * NOTE: this method does not handle encoding
     * 
     * @param bytes
     *            the source byte array
     * @param offset
     *            the offset position of the byte array
     * @param byteAcc
     *            the number of bytes available in the array
     * @return the number of bytes read and parsed
     */
    protected int parseGreeting(byte[] bytes, int offset, int byteAcc) {
        int i = 0;
        // Make sure the first 7 bytes [NMP/0.9]
        if (byteAcc >= Constants.GREETING.length() + 2) {
            // Uses the platform default charset, and decodes all byteAcc bytes even though only
            // the prefix is checked.
            String greeting = new String(bytes, offset, byteAcc);
            if (greeting.startsWith(Constants.GREETING)) {
                i = Constants.GREETING.length() + 2;
            }

        }
        // 0 means no full greeting was found yet; otherwise the 9 greeting bytes are consumed.
        return i;
    }

    /**
     * Sends the SDP Greeting-string to the indicated socket.
     * <p>
     * NOTE: this method does not handle encoding
     * 
     * @param socketChannel
     *            socket to send the greeting to
     */
    protected void sendGreeting(SocketChannel socketChannel) {
        byte[] greeting = Constants.GREETING.getBytes();
        // Tag followed by a mode byte and an instance id byte, both 0, which matches the 9 bytes
        // that parseGreeting consumes.
        byte[] message = new byte[greeting.length + 2];
        System.arraycopy(greeting, 0, message, 0, greeting.length);
        message[greeting.length] = 0; // mode
        message[message.length - 1] = 0; // Instance id
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(message);

            synchronized (socketChannel) {
                while (byteBuffer.hasRemaining()) {
                    socketChannel.write(byteBuffer);
                }
            }

        }
        catch (ClosedChannelException closedChannelException) {
            LOGGER.info("Channel was closed from another thread: " + closedChannelException.getMessage());
        }
        catch (IOException e) {
            LOGGER.error(e.getMessage());
            // Unlike the other send methods, an I/O failure here escapes as an unchecked
            // SDPRuntimeException.
            throw new SDPRuntimeException(e);
        }
    }

}
