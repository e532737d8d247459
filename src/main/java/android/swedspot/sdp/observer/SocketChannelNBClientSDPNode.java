package android.swedspot.sdp.observer;

import android.swedspot.sdp.ConnectionStatus;
import android.swedspot.sdp.SDPMessageFactory;
import android.swedspot.sdp.constants.Constants;
import android.swedspot.sdp.exception.BrokenSocketException;
import android.swedspot.sdp.model.SDPMessage;
import android.swedspot.sdp.routing.SDPNodeAddress;
import android.swedspot.sdp.routing.SDPNodeEthAddress;
import android.swedspot.sdp.util.ByteBufferUtil;
import android.swedspot.sdp.util.Converter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NB means Non-Blocking
 */
public class SocketChannelNBClientSDPNode extends AbstractEthSDPGatewayNode implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(SocketChannelNBClientSDPNode.class);
	private volatile SocketChannel clientChannel = null;
	private Selector selector = null;
	private ByteBuffer buffer = ByteBuffer.allocate(Constants.DEFAULT_NW_BUFFER_SIZE); // default 4k
	private final byte firstGreetingByte = Constants.GREETING.getBytes()[0]; // first
																	// byte
																	// from
																	// server
																	// greeting
	private ConnectionStatus connectionStatus = null;
	private long lastPingSent = -1;
	private long lastMessageReceived = -1;
	private boolean reConnect = true;

	@Override
	public void init(SDPNodeAddress address, SDPNode router) {
		if (address == null) {
			throw new NullPointerException("address is null");
		}
		if (address.getType() != SDPNodeAddress.Type.TCP) {
			throw new IllegalArgumentException("Expected address of type tcp: " + address.getType());
		}
		if (router == null) {
			throw new NullPointerException("router is null");
		}
		this.router = router;
		this.address = (SDPNodeEthAddress) address;
	}

	/**
	 * Starts the socket client in its own thread.
	 */
	@Override
	public void start() {
		isRunning.set(true);
		new Thread(this, "SocketChannelNBClientSDPNodeThread").start();

	}

	/**
	 * Will stop the socket client, but not the SDP router (passed in init).
	 */
	@Override
	public void stop() {
		isRunning.set(false);
	}

	@Override
	public void update(SDPMessage message, SDPNode fromNode) {
		SocketChannel channel = clientChannel;
		if (isRunning.get() && channel != null) {
			try {
				sendNetsockMessage(message, channel);
			} catch (BrokenSocketException e) {
				// the client's own thread recovers when its next read fails
				LOGGER.warn(e.getMessage());
			}
		} else {
			LOGGER.warn("Trying to send message while disconnected :" + message.toString() + " " + fromNode.toString());
		}
	}

	@Override
	public void run() {
		reConnect = true;
		while (isRunning.get()) {
			try {
				if (reConnect && isRunning.get()) {
					if (connectionListener != null && connectionStatus != ConnectionStatus.CONNECTING) {
						connectionListener.connectionStatusChanged(ConnectionStatus.CONNECTING);
					}
					connectionStatus = ConnectionStatus.CONNECTING;
					connectWithServer();
					reConnect = false;
					LOGGER.debug("Client has connected to the server.");
				}

				selector.select(1000);
				// wait for events
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					 
					keys.remove(); // remove done so we know which keys we
									// have processed when looping over the
									// next set
 
					if (!key.isValid()) {
						LOGGER.warn("Not valid in select...");
					}
					if (key.isReadable()) {
						manageRead(key);
						continue;
					} else if (key.isWritable()) {
						// not sure if this will ever be called in this state
						// since we only register for read...
						LOGGER.warn("isWritable is ignored, this state is not valid...");
						continue;
					} else {
						LOGGER.warn("Undefined state for SelectionKey...");
					}
				}

				// these are operations that does not depend on any I/O we have
				// to send some stuff every now and then...
				long now = System.currentTimeMillis();
				if (lastPingSent != -1 && lastPingSent + Constants.PING_INTERVALL_MS < now) { // ping
																		// every
																		// 2000ms
					sendPing(clientChannel);
					lastPingSent = now;
				}
				if (lastMessageReceived != -1 && now > lastMessageReceived + Constants.PING_INTERVALL_MS * Constants.TIMEOUT_MULTIPLE) { // nothing
																						// received
																						// for
																						// 6000ms
					LOGGER.error("Connection timed out");
					disconnectWithServer(false);
					reConnect = true;
				}

			} catch (BrokenSocketException e) {
				recoverFromBrokenSocketConnection(e);
			} catch (IOException e) {
				recoverFromBrokenSocketConnection(e);
			}
		}
		disconnectWithServer(true);
	}

	/**
	 * Sets up all resources for proper communication with server. Will try
	 * to connect in a loop with 1000ms pause between attempts. If
	 * successful continue to set up all neccessary objects.
	 * 
	 * @throws java.io.IOException
	 */
	private void connectWithServer() throws IOException {
		while (isRunning.get()) {
			// create a non-blocking socket channel
			clientChannel = SocketChannel.open();
			clientChannel.configureBlocking(false);

			// send a connection request to the server (does not block)
			clientChannel.connect(new InetSocketAddress(address.getAddress(), address.getPort()));
			try {
				Thread.sleep(Constants.RECONNECT_INTERVAL_MS);
			} catch (InterruptedException ignore) {
			}
			while (!clientChannel.finishConnect()) {
				// wait until the connection is established
			}

			selector = Selector.open();

			// register with the selector for read operations (read data from
			// server)
			clientChannel.register(selector, SelectionKey.OP_READ);

			if (clientChannel.isConnected()) {
				break;
			}
			try {
				Thread.sleep(Constants.RECONNECT_INTERVAL_MS);
			} catch (InterruptedException ignore) {
			}
		}
	}

	/**
	 * Will simply clear buffers, close the selector and the channel and
	 * set them to null.
	 * 
	 * @param disconnect whether to report the disconnected status
	 */
	private void disconnectWithServer(boolean disconnect) {
		disconnect(router);
		if (disconnect) {
			if (connectionListener != null && connectionStatus != ConnectionStatus.DISCONNECTED) {
				connectionListener.connectionStatusChanged(ConnectionStatus.DISCONNECTED);
			}
			connectionStatus = ConnectionStatus.DISCONNECTED;
		}
		buffer.clear();
		if (clientChannel != null) {
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (IOException e) {
				LOGGER.error(e.getMessage());
			} finally {
				selector = null;
			}
			try {
				if (clientChannel != null) {
					clientChannel.close();
				}
			} catch (IOException e) {
				LOGGER.error(e.getMessage());
			} finally {
				clientChannel = null;
			}
			if (disconnect) {
				LOGGER.debug("Client is disconnected from the server.");
			}
		}
		lastMessageReceived = -1;
	}

	/**
	 * Will read all available bytes of an incoming message and try to parse and
	 * notify observers if a message is read successfully from the incoming
	 * stream. If an IOException is raised or the end of stream is reached,
	 * the channel is closed.
	 * 
	 * @param key
	 * @throws BrokenSocketException when the connection ends or the greeting
	 *             does not parse, so that the client reconnects
	 */
	private void manageRead(SelectionKey key) throws BrokenSocketException {
		SocketChannel channel = (SocketChannel) key.channel();
		int numberOfBytesRead = -1;

		// write to buffer
		try {
			numberOfBytesRead = channel.read(buffer);
		} catch (IOException e) {
			// the remote forcibly closed the connection
			handleEndOfStream(key, true);
			return;
		}

		// check end of stream
		if (numberOfBytesRead == -1) {
			handleEndOfStream(key, false);
			return;
		}

		int netSocketPayloadLength = 0;
		while (true) {
			if (buffer.position() + 1 < 3) {
				return; // can't read message type and length, need at least
						// 2 bytes
			}
			byte firstByteInBuffer = buffer.get(0);

			if (firstByteInBuffer != Constants.NET_SOCKET_SHORT_MESSAGE && firstByteInBuffer != Constants.NET_SOCKET_CONTROL_MESSAGE) {
				if (firstByteInBuffer == Constants.NET_SOCKET_LONG_MESSAGE) {
					if (buffer.position() < 5) {
						return; // can't read message type and 4 byte length yet
					}

					netSocketPayloadLength = ((buffer.get(1) & 0xFF) << 24) // bytes 1..4
																			// length
							+ ((buffer.get(2) & 0xFF) << 16) + ((buffer.get(3) & 0xFF) << 8) + (buffer.get(4) & 0xFF);
					if (netSocketPayloadLength < 0 || netSocketPayloadLength > Integer.MAX_VALUE - 5 - buffer.limit()) {
						// protocol error, length can not be handled
						LOGGER.error("Invalid netsocket payload length from server: " + netSocketPayloadLength);
						buffer.clear();
						key.cancel();
						try {
							channel.close();
						} catch (IOException e) {
							LOGGER.warn(e.getMessage());
						}
						return;
					}
					// we have to make sure that the buffer has enough capacity
					// left for next message
					// that includes the 4 byte msg length.. and 1 byte msg
					// type
					// include this when capacity is calculated..
					if (netSocketPayloadLength + 5 > buffer.capacity()) {
						buffer = ByteBufferUtil.createCloneWithLargerCapacity(buffer, netSocketPayloadLength + 5 + buffer.limit());
					}

					// if we have not read enough, read again, and return to
					// wait for more when nothing was read
					if ((buffer.position() - 5) < netSocketPayloadLength) { // just
																			// minus
																			// 5..
																			// since
																			// first
																			// is
																			// always
																			// gonna
																			// be
																			// type
																			// etc...
						try {
							numberOfBytesRead = channel.read(buffer);
							if (numberOfBytesRead == -1) {
								handleEndOfStream(key, false);
								return;
							}
							if (numberOfBytesRead > 0) {
								continue; // parse what was read
							}
							return;
						} catch (IOException e) {
							// the remote forcibly closed the connection
							handleEndOfStream(key, true);
							return;
						}
					}

					// read message type
					buffer.flip();
					buffer.get(); // first byte type from server
					buffer.get(); // next 4 bytes msg length, dont use
					buffer.get();
					buffer.get();
					buffer.get();
					// read msg data
					byte[] payload = new byte[netSocketPayloadLength];
					buffer.get(payload);
					manageLongMessage(payload);

				} else if (firstByteInBuffer == firstGreetingByte) {
					if (buffer.position() >= Constants.GREETING.length() + 2) {
						// read greeting message length
						byte[] msg = new byte[Constants.GREETING.length() + 2]; // +2
																		// for
																		// the
																		// two
																		// trailing
																		// bytes
						buffer.flip();
						buffer.get(msg);
						if (!manageGreeting(msg)) {
							LOGGER.warn("Failed to parse server Greeting - closing server connection");
							key.cancel();
							buffer = ByteBuffer.allocate(Constants.DEFAULT_NW_BUFFER_SIZE);
							try {
								channel.close();
							} catch (IOException e) {
								LOGGER.warn(e.getMessage());
							}
							throw new BrokenSocketException(new IOException("Failed to parse server greeting"));
						}
					} else {
						// wait with greeting until we have full greeting,..
						return;
					}
				} else {
					// don't know how to parse data, get rid of this client
					LOGGER.error("Failed to identify data from server: " + channel);
					buffer.clear();
					key.cancel();
					try {
						channel.close();
					} catch (IOException e) {
						LOGGER.warn(e.getMessage());
					}
					return;
				}
			} else {
				netSocketPayloadLength = Converter.unsignedByteToInt(buffer.get(1));
				if ((buffer.position() - 2) < netSocketPayloadLength) { 
					return;
				}

				// read type and length but -also change to read mode...
				buffer.flip();
				buffer.get(); // first byte type
				buffer.get(); // second byte payload length

				if (netSocketPayloadLength > 0) {
					// read msg data
					byte[] payload = new byte[netSocketPayloadLength];
					buffer.get(payload);

					// notify observers
					if (firstByteInBuffer == Constants.NET_SOCKET_SHORT_MESSAGE) {
						manageShortMessage(payload);
					} else {
						manageControlMessage(payload);
					}
				} else {
					// protocol errror
					LOGGER.error("Netsocket payload length was: " + netSocketPayloadLength);
				}

			}

			if (buffer.hasRemaining()) {
				buffer.compact(); // Preparing buffer for the next message
			} else {
				buffer.clear(); // Preparing buffer for the next message
			}
		}
	}

	private void handleEndOfStream(SelectionKey key, boolean reasonException) throws BrokenSocketException {
		SocketChannel channel = (SocketChannel) key.channel();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Server closed connection: " + channel.socket().getRemoteSocketAddress());
		}
		key.cancel();
		try {
			channel.close();
		} catch (IOException e) {
			LOGGER.warn(e.getMessage());
		}
		throw new BrokenSocketException(new IOException("Server closed connection"));
	}

	private boolean manageGreeting(byte[] data) throws BrokenSocketException {
		boolean success = false;
		if (parseGreeting(data, 0, data.length) > 0) {
			connect(router); // announce ourselves to our router
			sendGreeting(clientChannel);
			sendQuery(clientChannel);
			success = true;
			LOGGER.debug("Client channel is now active");
			if (connectionListener != null && connectionStatus != ConnectionStatus.CONNECTED) {
				connectionListener.connectionStatusChanged(ConnectionStatus.CONNECTED);
			}
			connectionStatus = ConnectionStatus.CONNECTED;
			lastPingSent = System.currentTimeMillis();
			lastMessageReceived = System.currentTimeMillis(); // start the timer
		}
		return success;
	}

	private void manageShortMessage(byte[] payload) {
		SDPMessage sdpMessage = SDPMessageFactory.unmarshall(payload, 0, payload.length);
		notify(sdpMessage, router);
		lastMessageReceived = System.currentTimeMillis();
	}

	private void manageLongMessage(byte[] payload) {
		SDPMessage longSdpMessage = SDPMessageFactory.unmarshall(payload, 0, payload.length);
		notify(longSdpMessage, router);
		lastMessageReceived = System.currentTimeMillis();
	}

	private void manageControlMessage(byte[] payload) {
		if (Arrays.equals(payload, Constants.PONG_ARRAY_NO_HEADER)) {
			lastMessageReceived = System.currentTimeMillis();
		}
	}

	/**
	 * Shuts down the socket and makes it ready to be reconnected.
	 */
	private void recoverFromBrokenSocketConnection(Exception e) {
		LOGGER.warn(e.getMessage());
		if (!reConnect) {
			LOGGER.warn(e.getMessage());
		}
		disconnectWithServer(false);
		reConnect = true;
	}

}
