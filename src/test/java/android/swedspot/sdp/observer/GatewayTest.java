/*
 * Runs the TCP server and client gateways against each other, or against a raw socket that plays
 * the other side, on a port that was free when the test began. Each gateway is started through
 * start, which records its connection statuses and has it stopped after the test. The two sides
 * exchange GREETING first. After that, each frame carries a type byte and either a one-byte length
 * or, for type 2, a four-byte length. Gateway threads deliver statuses and data asynchronously, so
 * tests poll shared lists with await, and the lists are CopyOnWriteArrayList so those threads can
 * add while the test reads.
 */
package android.swedspot.sdp.observer;

import static android.swedspot.sdp.ConnectionStatus.CONNECTED;
import static android.swedspot.sdp.ConnectionStatus.CONNECTING;
import static android.swedspot.sdp.ConnectionStatus.DISCONNECTED;
import static android.swedspot.sdp.SubscriptionStatus.PENDING;
import static android.swedspot.sdp.SubscriptionStatus.SUBSCRIBED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import android.swedspot.sdp.ConnectionStatus;
import android.swedspot.sdp.SDPFactory;
import android.swedspot.sdp.SDPMessageFactory;
import android.swedspot.sdp.SDPMessageType;
import android.swedspot.sdp.constants.Constants;
import android.swedspot.sdp.routing.SDPNodeEthAddress;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The TCP server and client gateways, over this machine's loopback.
 */
class GatewayTest {

	private static final int SIGNAL = 5;
	/**
	 * Sent by each side first; greet writes it and expects the same bytes back.
	 */
	private static final byte[] GREETING = "NMP/0.9\0\0".getBytes(StandardCharsets.US_ASCII);
	/**
	 * A short frame of type 0 and length 3 carrying the marshalled QUERY for id 0xFFFF; a gateway
	 * sends it right after the greeting.
	 */
	private static final byte[] QUERY_FRAME = { 0, 3, 0x03, (byte) 0xFF, (byte) 0xFF };

	private final List<SDPGatewayNode> started = new ArrayList<SDPGatewayNode>();

	@AfterEach
	void stopGateways() {
		// Stops every started gateway even when a test fails partway, so a failed test leaves no
		// gateway running into the next one.
		for (SDPGatewayNode gateway : started) {
			gateway.stop();
		}
	}

	private SDPGatewayNode start(SDPGatewayNode gateway, int port, SDPNode router, final List<ConnectionStatus> statuses) {
		// The listener is set before init and start, so the list also holds the statuses reported
		// while starting.
		gateway.setConnectionListener(new SDPConnectionListener() {
			@Override
			public void connectionStatusChanged(ConnectionStatus connectionStatus) {
				statuses.add(connectionStatus);
			}
		});
		gateway.init(new SDPNodeEthAddress("localhost", port), router);
		gateway.start();
		started.add(gateway);
		return gateway;
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Gives up after ten seconds, checking every 20 ms; the failure message names what never
		// happened.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting until " + what);
			Thread.sleep(20);
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is released on close so a gateway can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Reads one short or control frame: its type byte, its length byte and the payload.
	 */
	private static byte[] readFrame(DataInputStream in) throws IOException {
		byte type = in.readByte();
		// The length byte is read unsigned, so a frame's payload holds 0 to 255 bytes.
		byte[] frame = new byte[2 + in.readUnsignedByte()];
		frame[0] = type;
		frame[1] = (byte) (frame.length - 2);
		in.readFully(frame, 2, frame.length - 2);
		return frame;
	}

	/**
	 * A long frame of a PROVIDE of the ids 1 to 2600, more than the gateways' first buffer holds.
	 */
	private static byte[] longProvideFrame() {
		// 2600 ids at two bytes each make a message of over 5200 bytes.
		int[] ids = new int[2600];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = i + 1;
		}
		byte[] message = SDPMessageFactory.marshall(
				SDPMessageFactory.createSDPMessageProvide(SDPMessageFactory.createSDPMessageDataIds(ids)));
		// Frame type 2, then the message length as a big-endian int (ByteBuffer's default order),
		// then the message.
		return ByteBuffer.allocate(5 + message.length).put((byte) 2).putInt(message.length).put(message).array();
	}

	private static long provides(SDPNode node) {
		return node.getInServicePerformance().getInServicePerformance().get(SDPMessageType.PROVIDE).get();
	}

	/**
	 * Connects to the server gateway on the port, waiting until it accepts.
	 */
	private static Socket connect(int port) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The server gateway binds on its own thread, so a connection can be refused until it
		// does; this retries every 50 ms for up to ten seconds.
		while (true) {
			try {
				return new Socket("localhost", port);
			} catch (ConnectException notYetBound) {
				assertTrue(System.currentTimeMillis() < end, "the server does not accept");
				Thread.sleep(50);
			}
		}
	}

	/**
	 * Plays the peer's side of the greeting: sends it and reads it back.
	 */
	private static DataInputStream greet(Socket socket) throws IOException {
		// A five-second read timeout turns a missing reply into a failure instead of a hang.
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(GREETING);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] greeting = new byte[GREETING.length];
		in.readFully(greeting);
		assertArrayEquals(GREETING, greeting);
		return in;
	}

	@Test
	void clientStartedFirstConnectsOnceTheServerIsUpAndReceivesShortAndLongFrames() throws Exception {
		int port = freePort();
		SDPNode serverRouter = SDPFactory.createNodeInstance();
		serverRouter.provide(SIGNAL);
		new Recorder(serverRouter, (byte) 7);
		SDPNode clientRouter = SDPFactory.createNodeInstance();
		Recorder recorder = new Recorder(clientRouter);
		clientRouter.subscribe(SIGNAL);
		List<ConnectionStatus> clientStatuses = new CopyOnWriteArrayList<ConnectionStatus>();
		List<ConnectionStatus> serverStatuses = new CopyOnWriteArrayList<ConnectionStatus>();

		// Started against a port where nothing listens yet.
		SDPGatewayNode client = start(SDPFactory.createGatewayClientInstance(), port, clientRouter, clientStatuses);
		// The client's first attempt takes a second and is refused.
		Thread.sleep(1500);
		start(SDPFactory.createGatewayServerInstance(), port, serverRouter, serverStatuses);
		// SUBSCRIBED can only arrive once the gateways have linked the two routers, so this also
		// waits for the connection.
		await("the subscription is acknowledged", () -> recorder.last() == SUBSCRIBED);
		assertEquals(Arrays.asList(CONNECTING, CONNECTED), clientStatuses);
		assertEquals(Arrays.asList(CONNECTING, CONNECTED), serverStatuses);
		// The server router's Recorder answers requests with the single byte 7.
		clientRouter.request(SIGNAL);
		await("the answer arrives", () -> recorder.received.size() == 1);
		assertArrayEquals(new byte[] { 7 }, recorder.received.get(0));

		// 300 bytes exceed the 255 that a short frame's length byte allows, so this value needs a
		// long frame, while the three-byte value fits a short one.
		byte[] large = new byte[300];
		for (int i = 0; i < large.length; i++) {
			large[i] = (byte) i;
		}
		serverRouter.send(SIGNAL, new byte[] { 1, 2, 3 });
		serverRouter.send(SIGNAL, large);
		await("both values arrive", () -> recorder.received.size() == 3);
		assertArrayEquals(new byte[] { 1, 2, 3 }, recorder.received.get(1));
		assertArrayEquals(large, recorder.received.get(2));

		client.stop();
		await("the client reports DISCONNECTED", () -> clientStatuses.contains(DISCONNECTED));
		await("the server sees the client go", () -> serverStatuses.contains(DISCONNECTED));
		// Once the server has seen the client go, its router has dropped that connection.
		assertTrue(serverRouter.connections().isEmpty());
	}

	@Test
	void serverGreetsConnectsTheClientToTheRouterAndAnswersPing() throws Exception {
		int port = freePort();
		SDPNode router = SDPFactory.createNodeInstance();
		start(SDPFactory.createGatewayServerInstance(), port, router, new CopyOnWriteArrayList<ConnectionStatus>());

		Socket socket = connect(port);
		try {
			DataInputStream in = greet(socket);
			// The server's QUERY comes before the answer to the ping, as the two reads here
			// expect.
			socket.getOutputStream().write(Constants.PING_ARRAY);
			assertArrayEquals(QUERY_FRAME, readFrame(in));
			assertArrayEquals(Constants.PONG_ARRAY, readFrame(in));
			// One raw socket shows up as one router connection.
			assertEquals(1, router.connections().size());
			// Counted as a single PROVIDE only once the whole long frame is read.
			socket.getOutputStream().write(longProvideFrame());
			await("the long frame is read", () -> provides(router) == 1);
		} finally {
			socket.close();
		}
		// Closing the socket drops the connection from the router.
		await("the router loses the client", () -> router.connections().isEmpty());
	}

	@Test
	void serverDropsOnlyAClientThatBreaksTheFramingOrResetsAndClosesTheRestWhenStopped() throws Exception {
		int port = freePort();
		SDPNode router = SDPFactory.createNodeInstance();
		List<ConnectionStatus> statuses = new CopyOnWriteArrayList<ConnectionStatus>();
		SDPGatewayNode server = start(SDPFactory.createGatewayServerInstance(), port, router, statuses);
		// Clients that reset at once, before their greeting can be written.
		for (int i = 0; i < 5; i++) {
			// An SO_LINGER of zero makes close send a TCP reset instead of an orderly shutdown.
			try (Socket gone = connect(port)) {
				gone.setSoLinger(true, 0);
			}
		}

		// An empty short frame, a frame of an unknown type, a long frame of a negative length.
		for (byte[] broken : new byte[][] { { 0, 0 }, { 9, 0 }, { 2, (byte) 0x80, 0, 0, 0 } }) {
			try (Socket socket = connect(port)) {
				DataInputStream in = greet(socket);
				assertArrayEquals(QUERY_FRAME, readFrame(in));
				socket.getOutputStream().write(broken);
				// The server must close this client so that read gives end of stream; an open
				// connection would instead time out after five seconds.
				assertEquals(-1, in.read());
			}
			// Each broken client must be gone before the next one connects.
			await("the router loses the client", () -> router.connections().isEmpty());
		}
		try (Socket reset = connect(port)) {
			assertArrayEquals(QUERY_FRAME, readFrame(greet(reset)));
			reset.setSoLinger(true, 0);
		}
		await("the router loses the reset client", () -> router.connections().isEmpty());
		// Five CONNECTED and DISCONNECTED pairs are expected in all: the three broken clients, the
		// reset client and this last one.
		try (Socket last = connect(port)) {
			DataInputStream in = greet(last);
			assertArrayEquals(QUERY_FRAME, readFrame(in));
			// Stopping the server closes its open client, which read sees as end of stream.
			server.stop();
			assertEquals(-1, in.read());
		}
		// After the reset clients, one DISCONNECTED for each client, the stop reporting only the one
		// still connected.
		assertEquals(Arrays.asList(CONNECTED, DISCONNECTED, CONNECTED, DISCONNECTED, CONNECTED, DISCONNECTED,
				CONNECTED, DISCONNECTED, CONNECTED, DISCONNECTED),
				statuses.subList(statuses.indexOf(CONNECTED), statuses.size()));
	}

	@Test
	void longFramesPassBetweenClientsAndAProviderThatGoesIsRevoked() throws Exception {
		int port = freePort();
		// The server gets its own router, which links the two clients' routers.
		start(SDPFactory.createGatewayServerInstance(), port, SDPFactory.createNodeInstance(),
				new CopyOnWriteArrayList<ConnectionStatus>());
		SDPNode providerRouter = SDPFactory.createNodeInstance();
		SDPNode subscriberRouter = SDPFactory.createNodeInstance();
		Recorder recorder = new Recorder(subscriberRouter);
		subscriberRouter.subscribe(SIGNAL);

		List<ConnectionStatus> providerStatuses = new CopyOnWriteArrayList<ConnectionStatus>();
		SDPGatewayNode providerClient = start(SDPFactory.createGatewayClientInstance(), port, providerRouter,
				providerStatuses);
		start(SDPFactory.createGatewayClientInstance(), port, subscriberRouter,
				new CopyOnWriteArrayList<ConnectionStatus>());
		// Provided only once its client is connected, so the PROVIDE goes out through the client.
		await("the provider's client is connected", () -> providerStatuses.contains(CONNECTED));
		providerRouter.provide(SIGNAL);
		await("the subscription is acknowledged", () -> recorder.last() == SUBSCRIBED);

		// 5000 bytes pass through the server as long frames, in from one client and out to the
		// other.
		byte[] large = new byte[5000];
		for (int i = 0; i < large.length; i++) {
			large[i] = (byte) (i * 7);
		}
		providerRouter.send(SIGNAL, large);
		await("the value arrives", () -> recorder.received.size() == 1);
		assertArrayEquals(large, recorder.received.get(0));

		providerClient.stop();
		// Stopping the provider's client takes its PROVIDE away, so the subscriber falls back to
		// PENDING.
		await("the subscription falls back", () -> recorder.last() == PENDING);
	}

	@Test
	void clientQueriesPingsAndReconnectsWhenTheServerIsLost() throws Exception {
		List<ConnectionStatus> statuses = new CopyOnWriteArrayList<ConnectionStatus>();
		SDPNode router = SDPFactory.createNodeInstance();
		// A plain ServerSocket with a backlog of one plays the server, and its 15-second accept
		// timeout bounds each wait for the client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
			server.setSoTimeout(15000);
			start(SDPFactory.createGatewayClientInstance(), server.getLocalPort(), router, statuses);
			// A server that closes at once, then one whose greeting does not parse: the client tries again.
			server.accept().close();
			try (Socket badGreeting = server.accept()) {
				badGreeting.getOutputStream().write("NMP/1.0\0\0".getBytes(StandardCharsets.US_ASCII));
			}

			// The third attempt gets a proper greeting and then the client's QUERY frame.
			try (Socket first = server.accept()) {
				DataInputStream in = greet(first);
				assertArrayEquals(QUERY_FRAME, readFrame(in));
				first.getOutputStream().write(longProvideFrame());
				await("the long frame is read", () -> provides(router) == 1);
				// The next frame from the client is a PING, read within the five-second timeout.
				assertArrayEquals(Constants.PING_ARRAY, readFrame(in));
			}
			// Closing the first socket makes the client connect again.
			try (Socket second = server.accept()) {
				greet(second);
				// The closed and bad-greeting attempts add nothing, so the list holds exactly two
				// CONNECTING and CONNECTED pairs.
				await("the client is connected again",
						() -> statuses.equals(Arrays.asList(CONNECTING, CONNECTED, CONNECTING, CONNECTED)));
				// The only gateway started in this test.
				started.get(0).stop();
				await("the client reports DISCONNECTED", () -> statuses.contains(DISCONNECTED));
			}
		}
		// After the first four entries, stopping adds one DISCONNECTED and nothing else.
		assertEquals(Collections.singletonList(DISCONNECTED), statuses.subList(4, statuses.size()));
	}
}
