/*
 * Tests the in-memory SDP node on its own, with no gateways. Nodes are joined with connect, and
 * each call on one node has reached the others before it returns, so results are checked right
 * after each call without waiting. Recorders log the statuses and data that each node reports, and
 * the per-type counters of received messages show what crossed each link. Several tests place
 * nodes behind one router node to test how it forwards subscribe, data, revoke and request.
 */
package android.swedspot.sdp.observer;

import static android.swedspot.sdp.SubscriptionStatus.NONE;
import static android.swedspot.sdp.SubscriptionStatus.PENDING;
import static android.swedspot.sdp.SubscriptionStatus.SUBSCRIBED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import android.swedspot.sdp.SDPFactory;
import android.swedspot.sdp.SDPMessageFactory;
import android.swedspot.sdp.SDPMessageType;
import android.swedspot.sdp.model.SDPMessage;
import android.swedspot.sdp.model.SDPMessagePackedData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The in-process router node, with nodes from SDPFactory.
 */
class SDPNodeTest {

	private static final int SIGNAL = 5;

	private static long count(SDPNode node, SDPMessageType type) {
		// Counts the messages of that type the node has received, not the ones it sent.
		return node.getInServicePerformance().getInServicePerformance().get(type).get();
	}

	/**
	 * Three nodes, each connected only to one router node.
	 */
	private static SDPNode[] behindOneRouter() {
		// The router is not returned; the tests reach it only through the three nodes'
		// connections.
		SDPNode router = SDPFactory.createNodeInstance();
		SDPNode[] nodes = { SDPFactory.createNodeInstance(), SDPFactory.createNodeInstance(),
				SDPFactory.createNodeInstance() };
		for (SDPNode node : nodes) {
			router.connect(node);
		}
		return nodes;
	}

	@Test
	void connectAndDisconnectAreMutualAndLearnedSubscriptionFallsBackToPending() {
		SDPNode subscriber = SDPFactory.createNodeInstance();
		SDPNode provider = SDPFactory.createNodeInstance();
		Recorder recorder = new Recorder(subscriber);

		subscriber.connect(provider);
		// Copied into a list so the comparison does not depend on the collection type that
		// connections returns.
		assertEquals(Collections.singletonList(provider), new ArrayList<SDPNode>(subscriber.connections()));
		assertEquals(Collections.singletonList(subscriber), new ArrayList<SDPNode>(provider.connections()));

		provider.provide(SIGNAL);
		subscriber.subscribe(SIGNAL);
		assertEquals(SUBSCRIBED, recorder.last());

		// Disconnecting from either side empties both lists.
		provider.disconnect(subscriber);
		assertTrue(subscriber.connections().isEmpty());
		assertTrue(provider.connections().isEmpty());
		// The subscription itself survives: it falls back to PENDING and stays in subscribes.
		assertEquals(Arrays.asList(PENDING, SUBSCRIBED, PENDING), recorder.statuses);
		assertArrayEquals(new Integer[] { SIGNAL }, subscriber.subscribes());

		// With no connection left, the value has nowhere to go.
		provider.send(SIGNAL, new byte[] { 1 });
		assertTrue(recorder.received.isEmpty());
	}

	@Test
	void provideAnnouncesAndUnprovideRevokesUntilProvidedAgain() {
		SDPNode provider = SDPFactory.createNodeInstance();
		SDPNode subscriber = SDPFactory.createNodeInstance();
		SDPNode neighbour = SDPFactory.createNodeInstance();
		provider.connect(subscriber);
		provider.connect(neighbour);
		Recorder recorder = new Recorder(subscriber);

		provider.provide(SIGNAL);
		assertTrue(provider.isProvider(SIGNAL));
		assertArrayEquals(new Integer[] { SIGNAL }, provider.provides());
		// A connected node that never subscribed still receives the PROVIDE announcement.
		assertEquals(1, count(neighbour, SDPMessageType.PROVIDE));

		subscriber.subscribe(SIGNAL);
		provider.unprovide(SIGNAL);
		assertFalse(provider.isProvider(SIGNAL));
		// Unprovide sends the subscriber a REVOKE, which returns it to PENDING.
		assertEquals(1, count(subscriber, SDPMessageType.REVOKE));
		assertEquals(PENDING, recorder.last());

		provider.provide(SIGNAL);
		// Providing again renews the subscription without a new subscribe.
		assertEquals(Arrays.asList(PENDING, SUBSCRIBED, PENDING, SUBSCRIBED), recorder.statuses);
		provider.send(SIGNAL, new byte[] { 7 });
		assertEquals(1, recorder.received.size());
	}

	@Test
	void subscriptionWaitsForLaterProviderAndUnsubscribeStopsTheData() {
		SDPNode provider = SDPFactory.createNodeInstance();
		SDPNode subscriber = SDPFactory.createNodeInstance();
		subscriber.connect(provider);
		Recorder recorder = new Recorder(subscriber);

		// With no provider yet, the subscription waits as PENDING.
		subscriber.subscribe(SIGNAL);
		assertTrue(subscriber.isSubscriber(SIGNAL));
		assertEquals(Collections.singletonList(PENDING), recorder.statuses);

		// A later provide reaches the waiting subscriber and acknowledges it.
		provider.provide(SIGNAL);
		assertEquals(SUBSCRIBED, recorder.last());

		subscriber.unsubscribe(SIGNAL);
		assertEquals(NONE, recorder.last());
		assertFalse(subscriber.isSubscriber(SIGNAL));
		assertEquals(0, subscriber.subscribes().length);
		// After unsubscribe the provider sends nothing, so the subscriber's DATA counter stays at
		// zero.
		provider.send(SIGNAL, new byte[] { 1 });
		assertEquals(0, count(subscriber, SDPMessageType.DATA));
	}

	@Test
	void dataReachesEverySubscriberBehindOneRouter() {
		SDPNode[] nodes = behindOneRouter();
		SDPNode provider = nodes[0];
		Recorder firstRecorder = new Recorder(nodes[1]);
		Recorder secondRecorder = new Recorder(nodes[2]);

		provider.provide(SIGNAL);
		nodes[1].subscribe(SIGNAL);
		nodes[2].subscribe(SIGNAL);
		assertEquals(Arrays.asList(PENDING, SUBSCRIBED), firstRecorder.statuses);
		assertEquals(Arrays.asList(PENDING, SUBSCRIBED), secondRecorder.statuses);

		// One send reaches both subscribers through the router.
		provider.send(SIGNAL, new byte[] { 1 });
		assertArrayEquals(new byte[] { 1 }, firstRecorder.received.get(0));
		assertArrayEquals(new byte[] { 1 }, secondRecorder.received.get(0));
	}

	@Test
	void requestIsAnsweredOnce() {
		SDPNode provider = SDPFactory.createNodeInstance();
		SDPNode requester = SDPFactory.createNodeInstance();
		requester.connect(provider);
		// The provider's Recorder answers every request with the byte 42.
		new Recorder(provider, (byte) 42);
		Recorder recorder = new Recorder(requester);
		provider.provide(SIGNAL);

		requester.request(SIGNAL);
		assertEquals(1, recorder.received.size());
		assertArrayEquals(new byte[] { 42 }, recorder.received.get(0));

		// A further DATA for the signal, handed straight to update as if from the provider, is not
		// delivered, because the request was already answered and there is no subscription.
		SDPMessage late = SDPMessageFactory.createSDPMessageData(SIGNAL, new SDPMessagePackedData(new byte[] { 43 }));
		requester.update(late, provider);
		assertEquals(1, recorder.received.size());
	}

	@Test
	void queryIsAnsweredWithTheKnownProvidesButNotTheAskersOwn() {
		final List<int[]> provided = new ArrayList<int[]>();
		// An anonymous node that records the ids of every PROVIDE it receives, then handles the
		// message as usual.
		SDPNode asker = new SDPNodeImpl() {
			@Override
			public void update(SDPMessage message, SDPNode fromNode) {
				if (message.getMessageHeader().getMessageType() == SDPMessageType.PROVIDE) {
					provided.add(message.getMessageHeader().getDataIds().getIds());
				}
				super.update(message, fromNode);
			}
		};
		SDPNode neighbour = SDPFactory.createNodeInstance();
		SDPNode farProvider = SDPFactory.createNodeInstance();
		neighbour.provide(7);
		// The far provider is reachable only through the neighbour.
		neighbour.connect(farProvider);
		farProvider.provide(8);
		asker.connect(neighbour);
		asker.provide(10);
		// Drops the PROVIDE ids received while connecting, so only the answer to the query
		// remains.
		provided.clear();

		asker.query();
		assertEquals(1, provided.size());
		// A single answer holds the neighbour's own 7 and the far provider's 8, without the
		// asker's 10.
		assertArrayEquals(new int[] { 7, 8 }, provided.get(0));
		assertEquals(1, count(neighbour, SDPMessageType.QUERY));
	}

	@Test
	void countersCountEachReceivedMessageByType() {
		SDPNode provider = SDPFactory.createNodeInstance();
		SDPNode subscriber = SDPFactory.createNodeInstance();
		provider.connect(subscriber);

		provider.provide(SIGNAL);
		subscriber.subscribe(SIGNAL);
		provider.send(SIGNAL, new byte[] { 1 });
		provider.send(SIGNAL, new byte[] { 2 });

		// Each node counts only what it received: the subscriber got one PROVIDE, one ACKNOWLEDGE
		// and two DATA, and the provider got one SUBSCRIBE and no DATA.
		assertEquals(1, count(subscriber, SDPMessageType.PROVIDE));
		assertEquals(1, count(subscriber, SDPMessageType.ACKNOWLEDGE));
		assertEquals(2, count(subscriber, SDPMessageType.DATA));
		assertEquals(1, count(provider, SDPMessageType.SUBSCRIBE));
		assertEquals(0, count(provider, SDPMessageType.DATA));
		assertTrue(provider.getInServicePerformance().uptime() >= 0);
	}

	@Test
	void subscribeWithNoKnownProviderIsFloodedAndAcknowledgedThroughTheRouter() {
		SDPNode[] nodes = behindOneRouter();
		SDPNode provider = nodes[0];
		SDPNode subscriber = nodes[1];
		Recorder recorder = new Recorder(subscriber);

		// No provider is known yet, so the subscribe is passed on through the router and reaches
		// the provider.
		subscriber.subscribe(SIGNAL);
		assertEquals(1, count(provider, SDPMessageType.SUBSCRIBE));

		// Providing afterwards acknowledges the earlier subscribe.
		provider.provide(SIGNAL);
		assertEquals(Arrays.asList(PENDING, SUBSCRIBED), recorder.statuses);
		provider.send(SIGNAL, new byte[] { 3 });
		assertEquals(1, recorder.received.size());
	}

	@Test
	void routerPassesUnsubscribeRevokeAndProvideAgainPerSubscriber() {
		SDPNode[] nodes = behindOneRouter();
		SDPNode provider = nodes[0];
		Recorder firstRecorder = new Recorder(nodes[1]);
		Recorder secondRecorder = new Recorder(nodes[2]);
		provider.provide(SIGNAL);
		nodes[1].subscribe(SIGNAL);
		nodes[2].subscribe(SIGNAL);

		// Only the first subscriber leaves; the router still forwards data to the second.
		nodes[1].unsubscribe(SIGNAL);
		provider.send(SIGNAL, new byte[] { 1 });
		assertEquals(0, count(nodes[1], SDPMessageType.DATA));
		assertEquals(1, secondRecorder.received.size());

		nodes[1].subscribe(SIGNAL);
		// The revoke reaches both subscribers through the router, and the next provide renews
		// both.
		provider.unprovide(SIGNAL);
		assertEquals(PENDING, firstRecorder.last());
		assertEquals(PENDING, secondRecorder.last());

		provider.provide(SIGNAL);
		assertEquals(SUBSCRIBED, firstRecorder.last());
		assertEquals(SUBSCRIBED, secondRecorder.last());
	}

	@Test
	void requestIsForwardedByARouterAndTheAnswerReturned() {
		SDPNode[] nodes = behindOneRouter();
		SDPNode provider = nodes[0];
		SDPNode requester = nodes[1];
		// Two answer bytes, so the test sees the whole array come back through the router.
		new Recorder(provider, (byte) 9, (byte) 8);
		Recorder recorder = new Recorder(requester);
		provider.provide(SIGNAL);

		requester.request(SIGNAL);
		assertEquals(1, recorder.received.size());
		assertArrayEquals(new byte[] { 9, 8 }, recorder.received.get(0));
	}
}
