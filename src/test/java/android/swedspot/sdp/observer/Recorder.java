package android.swedspot.sdp.observer;

import android.swedspot.sdp.SubscriptionStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens to one node: records its status changes and the data it receives, and answers its
 * requests with a fixed value.
 */
final class Recorder implements SDPDataListener, SDPStatusListener {
	final List<SubscriptionStatus> statuses = new CopyOnWriteArrayList<SubscriptionStatus>();
	final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
	private final byte[] answer;

	Recorder(SDPNode node, byte... answer) {
		this.answer = answer;
		node.addDataListener(this);
		node.addStatusListener(this);
	}

	SubscriptionStatus last() {
		return statuses.isEmpty() ? SubscriptionStatus.NONE : statuses.get(statuses.size() - 1);
	}

	@Override
	public void receive(int signalId, byte[] data) {
		received.add(data);
	}

	@Override
	public byte[] request(int signalId) {
		return answer;
	}

	@Override
	public void statusChanged(int dataId, SubscriptionStatus status) {
		statuses.add(status);
	}
}
