/*
 * Runs a non-blocking TCP server that accepts SDP clients, frames the bytes they send into SDP
 * messages and hands those messages to a router node. init() must be called before start(),
 * because run() uses the stored router and address. start() spawns a thread that runs run(), which
 * opens a selector and a server channel on the address's port and loops on select, handing
 * accepted connections to manageAccept and readable ones to manageRead. Each client gets an
 * SDPClientHandle kept in clients; its buffer holds partial frames between reads, and its
 * provided-id set is turned into a revoke when the client leaves. The clients map and the selector
 * are used only by methods called from run().
 */
package android.swedspot.sdp.observer;

import android.swedspot.sdp.ConnectionStatus;
import android.swedspot.sdp.SDPMessageFactory;
import android.swedspot.sdp.SDPMessageType;
import android.swedspot.sdp.constants.Constants;
import android.swedspot.sdp.exception.BrokenSocketException;
import android.swedspot.sdp.exception.SDPRuntimeException;
import android.swedspot.sdp.model.SDPMessage;
import android.swedspot.sdp.model.SDPMessageDataIds;
import android.swedspot.sdp.routing.SDPNodeAddress;
import android.swedspot.sdp.routing.SDPNodeEthAddress;
import android.swedspot.sdp.util.Converter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketChannelNBServerSDPNode extends AbstractEthSDPGatewayNode implements Runnable {

	private final static Logger LOGGER = LoggerFactory.getLogger(SocketChannelNBServerSDPNode.class);

	private Selector selector = null;

	/**
	 * Filled by manageAccept only after the greeting is sent and read interest is registered;
	 * emptied per client by handleEndOfStream and wholesale by closeServer.
	 */
	private final Map<SocketChannel, SDPClientHandle> clients = new HashMap<SocketChannel, SDPClientHandle>();

	/**
	 * Uses the platform default charset; manageRead compares a buffer's first byte with this value
	 * to recognise an incoming greeting frame.
	 */
	final byte firstGreetingByte = Constants.GREETING.getBytes()[0];

	@Override
	public void init( final SDPNodeAddress address, final SDPNode router ) {
		if ( address == null ) {
			throw new NullPointerException( "address is null" );
		}

		if ( address.getType() != SDPNodeAddress.Type.TCP ) {
			throw new IllegalArgumentException( "Expected address of type tcp: " + address.getType() );
		}

		if ( router == null ) {
			throw new NullPointerException( "router is null" );
		}

		this.router = router;
		this.address = (SDPNodeEthAddress) address;// cast it
	}

	@Override
	public void start() {
		isRunning.set( true );
		(new Thread( this, "SocketChannelNBServerSDPNode" )).start();
	}

	@Override
	public void stop() {
		isRunning.set( false );
	}

	@Override
	public void run() {

		ServerSocketChannel serverChannel = null;
		// Only init the server when needed.
		boolean initiateServerChannel = true;

		while ( isRunning.get() ) {

			try {

				if ( initiateServerChannel && isRunning.get() ) {

					if ( connectionListener != null ) {
						connectionListener.connectionStatusChanged( ConnectionStatus.CONNECTING );
					}

					selector = Selector.open();
					serverChannel = ServerSocketChannel.open();
					// Set before bind so a rebind after a failure is not refused while the old
					// port is still lingering.
					serverChannel.socket().setReuseAddress( true );
					serverChannel.configureBlocking( false );
					serverChannel.socket().bind( new InetSocketAddress( address.getPort() ) );

					// The server channel only accepts; manageAccept registers each client channel
					// for reads.
					serverChannel.register( selector, SelectionKey.OP_ACCEPT );
					initiateServerChannel = false;
				}

				// The bounded wait lets the loop recheck isRunning even when no client is active.
				selector.select( Constants.SERVER_SELECT_TIMEOUT );

				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();

				while ( keys.hasNext() ) {

					SelectionKey key = keys.next();
					// The selector never clears its selected-key set itself, so without this the
					// same key would be handled again on the next select.
					keys.remove();

					if ( !key.isValid() ) {
						LOGGER.warn( "Not valid in select..." );
					}

					if ( key.isAcceptable() ) {
						manageAccept( key );
					}
					else if ( key.isReadable() ) {
						try {
							manageRead( key );
						}
						catch ( BrokenSocketException | IllegalArgumentException e ) {
							handleEndOfStream( key );
						}
					}
					else if ( key.isWritable() ) {
						// No channel is ever registered for write interest, so this branch is only
						// logged.
						LOGGER.warn( "isWritable is ignored, this state is not valid..." );
					}
					else {
						LOGGER.warn( "Undefined state for SelectionKey..." );
					}
				}
			}
			catch ( IOException e ) {
				// Any IOException from opening, binding or selecting drops every client and the
				// server, then waits SERVER_BIND_INTERVAL_MS and reopens on the next pass.
				LOGGER.error( e.getMessage() );
				closeServer( serverChannel );
				initiateServerChannel = true;
				try {
					Thread.sleep( Constants.SERVER_BIND_INTERVAL_MS );
				}
				catch ( InterruptedException e1 ) {
					// ignored, the loop retries
				}
			}
		}

		closeServer( serverChannel );
	}

	/**
	 * For each client with a node, sends a revoke of its provided ids, disconnects it from the
	 * router and reports DISCONNECTED. It then closes all client channels, clears the map and
	 * closes the selector and server channel.
	 */
	private void closeServer( ServerSocketChannel serverChannel ) {

		Iterator<SDPClientHandle> clientHandleIt = clients.values().iterator();

		while ( clientHandleIt.hasNext() ) {

			SDPClientHandle clientHandle = clientHandleIt.next();

			// Switch off clients associated with this Server
			if ( clientHandle != null && clientHandle.getNode() != null ) {

				// SDPMessageDataIds takes an int array, so the Integer set is unboxed element by
				// element.
				Integer[] provides = clientHandle.getProvidedIds()
						.toArray( new Integer[clientHandle.getProvidedIds().size()] );

				int[] providedIds = new int[provides.length];

				for ( int i = 0; i < provides.length; i++ ) {
					providedIds[i] = provides[i];
				}

				SDPMessage revoke = SDPMessageFactory.createSDPMessageRevoke( new SDPMessageDataIds( providedIds ) );
				// The revoke is sent before disconnect, the same order handleEndOfStream uses.
				clientHandle.getNode().notify( revoke, router );

				clientHandle.getNode().disconnect( router );

				if ( connectionListener != null ) {
					connectionListener.connectionStatusChanged( ConnectionStatus.DISCONNECTED );
				}
			}
		}
		for ( SocketChannel clientChannel : clients.keySet() ) {
			try {
				clientChannel.close();
			}
			catch ( IOException e ) {
				LOGGER.warn( e.getMessage() );
			}
		}
		clients.clear();

		if ( serverChannel != null ) {

			try {
				if ( selector != null ) {
					selector.close();
				}
			}
			catch ( IOException e ) {
				LOGGER.error( e.getMessage() );
			}
			finally {
				selector = null;
			}

			try {
				if ( serverChannel != null ) {
					serverChannel.close();
				}
			}
			catch ( IOException e ) {
				LOGGER.error( e.getMessage() );
			}
			finally {
				serverChannel = null;
			}

			LOGGER.debug( "Server is closed down." );
		}
	}

	/**
	 * The router pushes messages to this client through update(), which writes them straight to
	 * the client's socket. A BrokenSocketException is dropped here; cleanup happens when the read
	 * path later sees end of stream.
	 */
	private SDPNode createClientNode( final SocketChannel channel, final SelectionKey key ) {

		return new SDPNodeImpl() {

			@Override
			public void update( SDPMessage message, SDPNode fromNode ) {

				try {
					sendNetsockMessage( message, channel );
				}
				catch ( BrokenSocketException e ) {
					// probably got disconnected, ignored
				}
			}
		};
	}

	/**
	 * Accepts, switches the channel to non-blocking, sends the greeting and registers for reads.
	 * If any step fails the channel is closed and no handle is created.
	 */
	private void manageAccept( SelectionKey key ) {

		ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();

		SocketChannel clientChannel;

		try {
			clientChannel = serverChannel.accept();
		}
		catch ( IOException e ) {
			LOGGER.error( e.getMessage() );
			return;
		}

		try {
			clientChannel.configureBlocking( false );
		}
		catch ( IOException e ) {
			try {
				clientChannel.close();
			}
			catch ( IOException e1 ) {
				LOGGER.error( e1.getMessage() );
			}
			LOGGER.error( e.getMessage() );
			return;
		}

		if ( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( "Accepted to serve client: " + clientChannel.socket().getRemoteSocketAddress() );
		}

		try {
			sendGreeting( clientChannel );
			clientChannel.register( selector, SelectionKey.OP_READ );
		}
		catch ( ClosedChannelException | SDPRuntimeException e ) {

			try {
				clientChannel.close();
			}
			catch ( IOException e1 ) {
				LOGGER.error( e1.getMessage() );
			}
			return;
		}

		// The handle is created only after registration succeeds, so every channel the selector
		// reports as readable has an entry in clients, which the assert in manageRead relies on.
		SDPClientHandle clientHandle = new SDPClientHandle( createClientNode( clientChannel, key ) );

		clients.put( clientChannel, clientHandle );
	}

	/**
	 * Reads into the client's buffer, then loops, taking out each complete frame until only an
	 * incomplete one is left. Between calls the buffer stays in write mode, so position equals the
	 * number of bytes held.
	 */
	private void manageRead( final SelectionKey selectionKey ) throws BrokenSocketException {

		final SocketChannel socketChannel = (SocketChannel) selectionKey.channel();

		int numberOfBytesRead = -1;

		SDPClientHandle clientHandle = clients.get( socketChannel );

		assert clientHandle != null;

		// try to read
		try {
			numberOfBytesRead = socketChannel.read( clientHandle.getBuffer() );
		}
		catch ( IOException e ) {
			handleEndOfStream( selectionKey );
			return;
		}

		if ( numberOfBytesRead == -1 ) {
			handleEndOfStream( selectionKey );
			return;
		}

		// We have read more data to a buffer, select which on to look in based
		// on client
		while ( true ) {
			
			// This needs at least two bytes, the type and the length; for example, position 1
			// returns and waits for more data.
			if ( ( clientHandle.getBuffer().position() + 1 ) < 3 ) {
				// not enough data in buffer
				return;
			}
			
			byte firstByteInBuffer = clientHandle.getBuffer().get( 0 );
			
			// Short and control frames use a two-byte header (type byte, then one unsigned length
			// byte), so the payload is at most 255 bytes.
			if ( firstByteInBuffer == Constants.NET_SOCKET_SHORT_MESSAGE || firstByteInBuffer == Constants.NET_SOCKET_CONTROL_MESSAGE ) {

				// short message or control message: type byte, one length byte
				int netSocketPayloadLength = Converter.unsignedByteToInt( clientHandle.getBuffer().get( 1 ) );

				// For example, a length byte of 10 needs position 12 or more before the frame is
				// handled.
				if ( ( clientHandle.getBuffer().position() - 2 ) < netSocketPayloadLength ) {
					// not enough data in buffer
					return;
				}

				// flip switches to read mode; the next two gets skip the type and length bytes.
				clientHandle.getBuffer().flip();

				clientHandle.getBuffer().get(); // get rid of version byte
				clientHandle.getBuffer().get(); // get rid of type
				// byte

				if ( netSocketPayloadLength <= 0 ) {
					LOGGER.warn( "Got an SDP message with 0 length" );
					throw new IllegalArgumentException( "Not on the server side..." );
				}

				byte[] sdpData = new byte[netSocketPayloadLength];

				clientHandle.getBuffer().get( sdpData );

				if ( firstByteInBuffer == Constants.NET_SOCKET_SHORT_MESSAGE ) {
					manageShortMessage( clientHandle, sdpData );
				}
				else {
					manageControlMessage( socketChannel, sdpData );
				}
				
				// compact moves any bytes of the next frame to the front and returns to write
				// mode, so the loop can parse that frame straight away.
				if ( clientHandle.getBuffer().hasRemaining() ) {
					clientHandle.getBuffer().compact();
				}
				else {
					clientHandle.getBuffer().clear();
				}

			}
			else if ( firstByteInBuffer == Constants.NET_SOCKET_LONG_MESSAGE ) {

				// Long frames have a five-byte header: the type byte and a four-byte length.
				if ( clientHandle.getBuffer().position() < 5 ) {
					// not enough data in buffer for the length bytes
					return;
				}

				// long message: type byte, four length bytes (big endian)
				int netSocketPayloadLength = ( clientHandle.getBuffer().get( 1 ) & 0xFF ) << 24;
				netSocketPayloadLength += ( clientHandle.getBuffer().get( 2 ) & 0xFF ) << 16;
				netSocketPayloadLength += ( clientHandle.getBuffer().get( 3 ) & 0xFF ) << 8;
				netSocketPayloadLength += clientHandle.getBuffer().get( 4 ) & 0xFF;

				// A first length byte of 0x80 or more makes the value negative; the upper bound
				// keeps messageLength below from overflowing.
				if ( netSocketPayloadLength < 0 || netSocketPayloadLength > Integer.MAX_VALUE - 5 ) {
					LOGGER.error( "Invalid message length from server: " + socketChannel + " length " + netSocketPayloadLength );

					clientHandle.resetBuffer();

					selectionKey.cancel();
					try {
						socketChannel.close();
					}
					catch ( IOException e ) {
						LOGGER.warn( e.getMessage() );
					}
					// Called after the close so the handle is still removed and its provided ids
					// revoked.
					handleEndOfStream( selectionKey );
					return;
				}

				int messageLength = netSocketPayloadLength + 5;

				if ( clientHandle.getBuffer().position() < messageLength ) {
					// not enough data in buffer

					if ( !clientHandle.getBuffer().hasRemaining() ) {
						// grow the buffer along with the data actually received
						long grownCapacity = Math.max( 2L * clientHandle.getBuffer().capacity(), 5L );
						clientHandle.resizeBuffer( (int) Math.min( messageLength, grownCapacity ) );
					}
					
					try {
						// Reads again right away: a positive count restarts parsing from the
						// frame's start, zero waits for the next select, and -1 ends the client.
						int numRead = socketChannel.read( clientHandle.getBuffer() );
						if ( numRead > 0 ) {
							continue; // parse what was read
						} else if (numRead != -1) {
							return;
						} else {
							handleEndOfStream(selectionKey);
							return;
						}
					} catch ( IOException e ) {
						handleEndOfStream(selectionKey);
						return;
					}
				}

				// After flip, the five header bytes are skipped so only the payload is copied into
				// sdpData.
				clientHandle.getBuffer().flip();

				clientHandle.getBuffer().get(); // get rid of version byte
				clientHandle.getBuffer().get(); // get rid of type
				// byte
				clientHandle.getBuffer().get(); // get rid of length
				// byte
				clientHandle.getBuffer().get(); // get rid of length
				// byte
				clientHandle.getBuffer().get(); // get rid of length
				// byte

				byte[] sdpData = new byte[netSocketPayloadLength];

				clientHandle.getBuffer().get( sdpData );
				
				manageLongMessage( clientHandle, sdpData );
				
				if ( clientHandle.getBuffer().hasRemaining() ) {
					clientHandle.getBuffer().compact();
				}
				else {
					// Clear the buffer because we have no extra bytes.
					clientHandle.getBuffer().clear();
				}
			
			}
			else if ( firstByteInBuffer == firstGreetingByte ) {
				// manage greeting, close the connection if it fails to parse
				
				if (clientHandle.getBuffer().position() < (Constants.GREETING.length() + 2) ) {
					// not enough data in buffer for the Greeting
					return;
				}
				
				byte[] greeting = new byte[Constants.GREETING.length() + 2];
				
				clientHandle.getBuffer().flip();
				clientHandle.getBuffer().get( greeting );
				// On success any following bytes are compacted and parsed on the next pass; if
				// nothing is left the buffer is reset and parsing stops.
				if ( manageGreeting( clientHandle.getNode(), greeting ) ) {
					if (clientHandle.getBuffer().hasRemaining()) {
						clientHandle.getBuffer().compact();
					} else {
						clientHandle.resetBuffer();
						return;
					}
				} else {
					LOGGER.warn( "Failed to parse server Greeting - closing server connection" );
					selectionKey.cancel();
					clientHandle.resetBuffer();
					try {
						socketChannel.close();
					}
					catch ( IOException e ) {
						LOGGER.warn( e.getMessage() );
					}
					return;
				}
			}
			else {
				// cope when failing to parse, drop all the data and close the connection
				LOGGER.error( "Failed to identify data from server: " + socketChannel + " first byte " + firstByteInBuffer );
				
				clientHandle.resetBuffer();
				
				selectionKey.cancel();
				try {
					socketChannel.close();
				}
				catch ( IOException e ) {
					LOGGER.warn( e.getMessage() );
				}
				handleEndOfStream( selectionKey );
				return;

			}
		
		}
	}

	/**
	 * Removes the client's handle, cancels its key and closes its channel. It then revokes the ids
	 * the client had provided, disconnects its node from the router and reports DISCONNECTED.
	 */
	private void handleEndOfStream( SelectionKey key ) {

		SocketChannel socketChannel = (SocketChannel) key.channel();

		SDPClientHandle clientInfo = clients.remove( socketChannel );

		if ( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( "Client closed connection: " + socketChannel.socket().getRemoteSocketAddress() );
		}

		key.cancel();
		try {
			socketChannel.close();
		}
		catch ( IOException e ) {
			LOGGER.warn( e.getMessage() );
		}

		Integer[] provides = clientInfo.getProvidedIds().toArray( new Integer[clientInfo.getProvidedIds().size()] );

		int[] providedIds = new int[provides.length];

		for ( int i = 0; i < provides.length; i++ ) {
			providedIds[i] = provides[i];
		}

		SDPMessage revoke = SDPMessageFactory.createSDPMessageRevoke( new SDPMessageDataIds( providedIds ) );
		clientInfo.getNode().notify( revoke, router );

		clientInfo.getNode().disconnect( router );

		if ( connectionListener != null ) {
			connectionListener.connectionStatusChanged( ConnectionStatus.DISCONNECTED );
		}
	}

	/**
	 * A positive result from parseGreeting counts as valid. The node is connected to the router
	 * before the query is sent, and CONNECTED is reported last.
	 */
	private boolean manageGreeting( SDPNode node, byte[] greeting ) {
		boolean success = false;
		if ( parseGreeting( greeting, 0, greeting.length ) > 0 ) {
			// ok

			router.connect( node );

			sendQuery( node );

			if ( connectionListener != null ) {
				connectionListener.connectionStatusChanged( ConnectionStatus.CONNECTED );
			}
			
			success = true;

		}
		return success;
	}

	private void manageShortMessage( SDPClientHandle clientHandle, byte[] sdpData ) {

		SDPMessage sdpMessage = SDPMessageFactory.unmarshall( sdpData );

		updateProvides( clientHandle, sdpMessage );

		clientHandle.getNode().notify( sdpMessage, router );
	}

	private void manageLongMessage( SDPClientHandle clientHandle, byte[] sdpData ) {

		SDPMessage sdpMessage = SDPMessageFactory.unmarshall( sdpData );

		updateProvides( clientHandle, sdpMessage );

		clientHandle.getNode().notify( sdpMessage, router );
	}

	/**
	 * Adds ids from PROVIDE messages and removes ids from REVOKE messages, so the handle holds the
	 * ids the client currently provides, which are revoked when it leaves.
	 */
	private void updateProvides( SDPClientHandle clientHandle, SDPMessage sdpMessage ) {

		if ( sdpMessage.getMessageHeader().getMessageType() == SDPMessageType.PROVIDE ) {

			clientHandle.addProvideIds( sdpMessage.getMessageHeader().getDataIds().getIds() );

		}
		else if ( sdpMessage.getMessageHeader().getMessageType() == SDPMessageType.REVOKE ) {

			clientHandle.removeProvideIds( sdpMessage.getMessageHeader().getDataIds().getIds() );

		}
	}

	private void sendQuery( SDPNode clientNode ) {

		// Calling update on the client node writes the query straight to that client's socket.
		SDPMessage query = SDPMessageFactory.createSDPMessageQuery( 0xFFFF );

		clientNode.update( query, clientNode );
	}

	/**
	 * Only a payload equal to PING_ARRAY_NO_HEADER is answered, with a pong; any other control
	 * payload is ignored.
	 */
	private void manageControlMessage( SocketChannel socketChannel, byte[] sdpData ) throws BrokenSocketException {
		
		if ( Arrays.equals( sdpData, Constants.PING_ARRAY_NO_HEADER ) ) {

			sendPong( socketChannel );
			return;
		}
	}
}
