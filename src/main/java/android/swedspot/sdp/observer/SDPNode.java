package android.swedspot.sdp.observer;

import android.swedspot.sdp.isp.InServicePerformance;
import android.swedspot.sdp.model.SDPMessage;

import java.util.Collection;

public interface SDPNode {
	void connect(SDPNode connectedNode);

	void disconnect(SDPNode disconnectedNode);

	void provide(int signalId);

	void unprovide(int signalId);

	boolean isProvider(int signalId);

	void subscribe(int signalId);

	void unsubscribe(int signalId);

	boolean isSubscriber(int signalId);

	/**
	 * Send QUERY-message
	 */
	void query();

	/**
	 * Send REQUEST-message to all nodes in our network
	 * 
	 * @param signalId
	 */
	void request(int signalId);

	/**
	 * Set DATA array
	 * 
	 * @param signalId
	 * @param byteArray
	 */
	void send(int signalId, byte[] byteArray);

	/**
	 * Add a listener for signal data
	 * 
	 * @param dataListener
	 *            listener to push signal data to
	 */
	void addDataListener(SDPDataListener dataListener);

	/**
	 * Add a listener for status information
	 * 
	 * @param infoListener
	 *            listener to push status information to
	 */
	void addStatusListener(SDPStatusListener infoListener);

	/**
	 * Notify other media nodes of changes to provides: Edit will be used to specify "op"
	 * 
	 * The message goes to each node in nodes
	 * 
	 * @param sdpMessage
	 * @param nodes
	 */
	void notify(SDPMessage sdpMessage, SDPNode... nodes);

	/**
	 * Notify other media nodes of changes to subscriptions. sdpMessage is a SUBSCRIBE or UNSUBSCRIBE
	 * 
	 * @param sdpMessage
	 * @param fromNode
	 */
	void update(SDPMessage sdpMessage, SDPNode fromNode);

	/**
	 * Nodes currently connected to this node.
	 */
	Collection<SDPNode> connections();

	/**
	 * IDs of the signals this node provides.
	 */
	Integer[] provides();

	/**
	 * IDs of the signals this node subscribes to.
	 */
	Integer[] subscribes();

	InServicePerformance getInServicePerformance();
}
