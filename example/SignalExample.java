/*
 * Runs a provider and a subscriber of two typed signals in one process, each on its own node,
 * linked only by a TCP server gateway and a client gateway on localhost. Both signal services
 * share one MapConfiguration that maps SPEED to FLOAT and GREETING to STRING. The subscriber
 * subscribes to SPEED before its gateway starts. Once its status listener reports SUBSCRIBED, the
 * provider sends three speeds and the subscriber requests the greeting. Latches count these
 * arrivals, and the process exits with 0 only if every one arrives in time.
 */
import android.swedspot.scs.SCS;
import android.swedspot.scs.SCSDataListener;
import android.swedspot.scs.SCSFactory;
import android.swedspot.scs.SignalInfo;
import android.swedspot.scs.data.DataType;
import android.swedspot.scs.data.SCSData;
import android.swedspot.scs.data.SCSFloat;
import android.swedspot.scs.data.SCSString;
import android.swedspot.sdp.SDPFactory;
import android.swedspot.sdp.SubscriptionStatus;
import android.swedspot.sdp.configuration.Configuration;
import android.swedspot.sdp.observer.SDPGatewayNode;
import android.swedspot.sdp.observer.SDPNode;
import android.swedspot.sdp.routing.SDPNodeEthAddress;
import android.swedspot.sdp.util.Tuple;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One provider behind a server gateway and one subscriber behind a client gateway, on this
 * machine's loopback. The port is the first argument (default 8251).
 */
public class SignalExample {

	private static final int SPEED = 1;
	private static final int GREETING = 2;

	public static void main(String[] args) throws InterruptedException {
		// A non-numeric first argument makes parseInt throw NumberFormatException before anything
		// starts.
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8251;
		Configuration configuration = new MapConfiguration();

		SDPNode serverNode = SDPFactory.createNodeInstance();
		SCS provider = SCSFactory.createSCSInstance(serverNode, configuration);
		provider.setDataListener(new SCSDataListener() {
			public void receive(int dataId, SCSData data) {
			}

			// Answers every request with the same string, whatever the id; the greeting is the
			// only signal requested here.
			public SCSData request(int dataId) {
				return new SCSString("hello from the provider");
			}
		});
		// Both signals are provided before the server gateway starts, while the node has no
		// connections yet.
		provider.provide(SPEED);
		provider.provide(GREETING);

		SDPGatewayNode server = SDPFactory.createGatewayServerInstance();
		server.setConnectionListener(status -> System.out.println("server gateway: " + status));
		server.init(new SDPNodeEthAddress("localhost", port), serverNode);
		server.start();

		final CountDownLatch subscribed = new CountDownLatch(1);
		// Three, one for each of the three sends below.
		final CountDownLatch speeds = new CountDownLatch(3);
		final CountDownLatch greeting = new CountDownLatch(1);
		SDPNode clientNode = SDPFactory.createNodeInstance();
		SCS subscriber = SCSFactory.createSCSInstance(clientNode, configuration);
		subscriber.setStatusListener((dataId, status) -> {
			System.out.println("subscriber: signal " + dataId + " is " + status);
			// Other statuses are only printed; the main thread waits for SUBSCRIBED alone.
			if (status == SubscriptionStatus.SUBSCRIBED) {
				subscribed.countDown();
			}
		});
		subscriber.setDataListener(new SCSDataListener() {
			public void receive(int dataId, SCSData data) {
				if (dataId == SPEED) {
					System.out.println("subscriber: speed " + ((SCSFloat) data).getFloatValue());
					speeds.countDown();
				} else {
					System.out.println("subscriber: greeting \"" + ((SCSString) data).getStringValue() + "\"");
					greeting.countDown();
				}
			}

			public SCSData request(int dataId) {
				throw new UnsupportedOperationException("the subscriber provides nothing");
			}
		});
		// Subscribed while the client node has no connections, so SUBSCRIBED can only follow once
		// the client gateway links it to the server.
		subscriber.subscribe(SPEED);

		SDPGatewayNode client = SDPFactory.createGatewayClientInstance();
		client.setConnectionListener(status -> System.out.println("client gateway: " + status));
		client.init(new SDPNodeEthAddress("localhost", port), clientNode);
		client.start();

		// Stays 1 unless every latch opens in time, including when no subscription arrives within
		// ten seconds.
		int exitCode = 1;
		if (subscribed.await(10, TimeUnit.SECONDS)) {
			for (int i = 1; i <= 3; i++) {
				// Sends 41.5, 42.5 and 43.5; each must be an SCSFloat because SPEED is configured
				// as FLOAT.
				provider.send(SPEED, new SCSFloat(40.5f + i));
			}
			subscriber.request(GREETING);
			if (speeds.await(5, TimeUnit.SECONDS) && greeting.await(5, TimeUnit.SECONDS)) {
				exitCode = 0;
			}
			// Unsubscribes only on the path where the subscription was made; the gateways are
			// stopped on both paths.
			subscriber.unsubscribe(SPEED);
		}
		client.stop();
		server.stop();
		// The gateways' threads notice stop within a second.
		Thread.sleep(1500);
		System.exit(exitCode);
	}

	/**
	 * The caller's configuration: signal id to the name of its DataType.
	 */
	private static final class MapConfiguration implements Configuration {
		private final Map<Integer, String> types = new HashMap<Integer, String>();

		MapConfiguration() {
			types.put(SPEED, "FLOAT");
			types.put(GREETING, "STRING");
		}

		public void printConfig() {
			System.out.println(types);
		}

		public String getUnit(int dataId) {
			// Called only for its check, so an unconfigured id throws IllegalArgumentException
			// here too, while a configured id has no unit.
			getDataType(dataId);
			return "";
		}

		public String getDataType(int dataId) {
			if (!types.containsKey(dataId)) {
				throw new IllegalArgumentException("signal " + dataId + " is not configured");
			}
			return types.get(dataId);
		}

		public boolean isSignalConfigured(int dataId) {
			return types.containsKey(dataId);
		}

		public SignalInfo getSignalInformation(int dataId) {
			// The stored name must match a DataType constant or valueOf throws; an unconfigured id
			// gives null.
			return types.containsKey(dataId) ? new Info(dataId, DataType.valueOf(types.get(dataId))) : null;
		}

		public Map<Integer, SignalInfo> getConfiguredSignals() {
			Map<Integer, SignalInfo> signals = new HashMap<Integer, SignalInfo>();
			// Fills a new map on each call, with a new Info for each id.
			for (Integer dataId : types.keySet()) {
				signals.put(dataId, getSignalInformation(dataId));
			}
			return signals;
		}

		public long getMaximumSignalPayloadSize() {
			return 255;
		}
	}

	/**
	 * A continuous signal with no unit or range.
	 */
	private static final class Info implements SignalInfo {
		private final int dataId;
		private final DataType type;

		Info(int dataId, DataType type) {
			this.dataId = dataId;
			this.type = type;
		}

		public String getName() { return "signal " + dataId; }
		public String getDescription() { return ""; }
		public long getRepetitionRate() { return 0; }
		public String getUnit() { return ""; }
		public DataType getDataType() { return type; }
		public boolean isDiscrete() { return false; }
		public double getMinValue() { return 0; }
		public double getMaxValue() { return 0; }
		public double getResolution() { return 0; }
		public List<Tuple<SCSData, String>> getAllowedDiscreteValues() { return Collections.emptyList(); }
	}
}
