/*
 * Tests the typed signal layer over two SDP nodes joined directly in memory, one providing and one
 * subscribing. Before each test both nodes share a configuration with SPEED as FLOAT and NAME as
 * STRING. The provider provides both signals and the subscriber subscribes to SPEED, so statuses
 * and received values are already being recorded when a test body begins.
 */
package android.swedspot.scs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import android.swedspot.scs.data.DataType;
import android.swedspot.scs.data.SCSData;
import android.swedspot.scs.data.SCSFloat;
import android.swedspot.scs.data.SCSInteger;
import android.swedspot.scs.data.SCSString;
import android.swedspot.sdp.SDPFactory;
import android.swedspot.sdp.SDPMessageType;
import android.swedspot.sdp.SubscriptionStatus;
import android.swedspot.sdp.observer.SDPNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Typed signals on two connected nodes.
 */
class SCSTest {

	private static final int SPEED = 1;
	private static final int NAME = 2;

	/**
	 * Filled by the subscriber's listeners in arrival order; JUnit makes a new test instance for
	 * each test, so each test starts with empty lists.
	 */
	private final List<SCSData> received = new ArrayList<SCSData>();
	private final List<SubscriptionStatus> statuses = new ArrayList<SubscriptionStatus>();
	private SDPNode providerNode;
	private SDPNode subscriberNode;
	private SCS provider;
	private SCS subscriber;

	@BeforeEach
	void connectTwoSignalServices() {
		MapConfiguration configuration = new MapConfiguration().signal(SPEED, "FLOAT").signal(NAME, "STRING");
		providerNode = SDPFactory.createNodeInstance();
		subscriberNode = SDPFactory.createNodeInstance();
		providerNode.connect(subscriberNode);
		provider = SCSFactory.createSCSInstance(providerNode, configuration);
		subscriber = SCSFactory.createSCSInstance(subscriberNode, configuration);
		provider.setDataListener(new SCSDataListener() {
			@Override
			public void receive(int dataId, SCSData data) {
			}

			@Override
			public SCSData request(int dataId) {
				return new SCSString("front left");
			}
		});
		subscriber.setDataListener(new SCSDataListener() {
			@Override
			public void receive(int dataId, SCSData data) {
				received.add(data);
			}

			@Override
			public SCSData request(int dataId) {
				// A request that reached the subscriber would fail the test.
				throw new AssertionError("the subscriber provides nothing");
			}
		});
		subscriber.setStatusListener(new SCSStatusListener() {
			@Override
			public void statusChanged(int dataId, SubscriptionStatus status) {
				statuses.add(status);
			}
		});
		provider.provide(SPEED);
		provider.provide(NAME);
		subscriber.subscribe(SPEED);
	}

	@Test
	void typedValuesOfTheConfiguredTypeGoInAndComeOut() {
		// Both statuses were recorded during the subscribe in setup, before this test body ran.
		assertEquals(Arrays.asList(SubscriptionStatus.PENDING, SubscriptionStatus.SUBSCRIBED), statuses);
		assertEquals(DataType.FLOAT, subscriber.getDataType(SPEED));

		provider.send(SPEED, new SCSFloat(2.5f));
		assertEquals(2.5f, ((SCSFloat) received.get(0)).getFloatValue());

		// The provider's listener answers any request with the same string, which arrives as the
		// second received value.
		subscriber.request(NAME);
		assertEquals("front left", ((SCSString) received.get(1)).getStringValue());
	}

	@Test
	void anotherTypeIsRefusedAndBytesThatDoNotFitAreDropped() {
		// An SCSInteger on a FLOAT signal is refused before anything is sent.
		assertThrows(IllegalArgumentException.class, () -> provider.send(SPEED, new SCSInteger(3)));

		// Three raw bytes bypass the typed layer: the subscriber's node counts one DATA message,
		// yet no value reaches the listener.
		providerNode.send(SPEED, new byte[3]);
		assertEquals(1, subscriberNode.getInServicePerformance().getInServicePerformance().get(SDPMessageType.DATA).get());
		assertTrue(received.isEmpty());
	}
}
