package android.swedspot.sdp.observer;

import android.swedspot.sdp.SDPMessageFactory;
import android.swedspot.sdp.SDPMessageType;
import android.swedspot.sdp.SubscriptionStatus;
import android.swedspot.sdp.isp.InServicePerformance;
import android.swedspot.sdp.isp.InServicePerformanceImpl;
import android.swedspot.sdp.model.SDPMessage;
import android.swedspot.sdp.model.SDPMessageDataIds;
import android.swedspot.sdp.model.SDPMessagePackedData;
import android.swedspot.sdp.observer.util.SDPNodeCollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the Observer node for use in the Reference Implementation of
 * the SDP - Swedspot Data Protocol.
 */
public class SDPNodeImpl implements SDPNode {
	
	private final SDPNodeCollectionsUtil collections = new SDPNodeCollectionsUtil();
	
	private final InServicePerformance isp = new InServicePerformanceImpl();
	
	private SDPDataListener dataListener = null;
	
	private SDPStatusListener statusListener = null;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect(SDPNode node) {
		
		if(node == null)
			throw new NullPointerException("node is null");
		
		boolean success = collections.connectedNodesAdd(node);
		
		if(success) {
			// Connection is symmetric: the peer is told to connect back only when this node was
			// newly added, and because the peer's own add then fails for this node, the mutual
			// calls stop after one round instead of recursing.
			node.connect(this);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect(SDPNode node) {
		
		if(node == null)
			throw new NullPointerException("node that is null");
		
		if(collections.connectedNodesContains(node)) {
			collections.connectedNodesRemove(node);
			// Mirrors connect: the peer is told to disconnect back only while it is still listed
			// here, which ends the mutual recursion after one round.
			node.disconnect(this);
		
			List<Integer> nodesProvidedIds = new ArrayList<Integer>();
		
			// remove provider
			for(Integer dataId : collections.getProviders().keySet()) {
				// Ids are collected before the subscription pass because the provider map entry is
				// removed here and the later loop can no longer learn which node provided the id.
				if(collections.getProviders().get(dataId).equals(node)){
					nodesProvidedIds.add(dataId);
					collections.providersRemove(dataId);
				} 
			}
		
			// and active subscription
			for(Integer dataId : nodesProvidedIds){
				// Only ids that the disconnected node provided can have their active subscription
				// held by it; such a subscription falls back to pending so a later Provide from
				// another node can complete it again.
				if(collections.activeSubscriptionsContains(dataId) 
						&& collections.getActiveSubscriptions().get(dataId).equals(node)) {
					collections.subscriptionsChangeStateToPending(dataId);
					
					if(statusListener != null){
						statusListener.statusChanged(dataId, SubscriptionStatus.PENDING);
					}
				}
			}
			
			// if active subscriber, remove
			for(Integer dataId : collections.getActiveSubscribers().keySet()) {
				// Any node connected here may be in the subscriber list of any data id, so every
				// list is scanned and matching entries are dropped in place through the iterator;
				// removing through the list directly while iterating would throw
				// ConcurrentModificationException.
				Iterator<SDPNode> iterator = collections.getActiveSubscribers().get(dataId).iterator();
				while(iterator.hasNext()) {
					SDPNode sdpNode = iterator.next();
					if(sdpNode.equals(node)) {
						iterator.remove();
					}
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void provide(int dataId) {
		
		if(!isProvider(dataId)) {
			collections.providedDataIdsAdd(dataId);

			// Subscribers that were waiting on this id become active right away and get an
			// Acknowledge, before the Provide announcement goes out to every connected node.
			if(collections.pendingSubscribersContains(dataId)) {
				// active subscriber, for cached pending data
			
				List<SDPNode> pending = collections.pendingSubscribersRemove(dataId);
			
				for(SDPNode node : pending) {
					collections.subscribersChangeStateToActive(dataId, node);
				}
			
				SDPMessage acknowledge = SDPMessageFactory
						.createSDPMessageAcknowledge(
								new SDPMessageDataIds(
										new int[] {dataId}));
			
				notify(
						acknowledge,
						pending.toArray(new SDPNode[pending.size()]));
			}
		
			SDPMessage provide = SDPMessageFactory.createSDPMessageProvide(
					new SDPMessageDataIds(new int [] {dataId}));
		
			notify(
					provide,
					collections.getConnectedNodes().toArray(new SDPNode[collections.getConnectedNodes().size()]));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unprovide(int dataId) {
		
		boolean success = collections.providedDataIdsRemove(dataId);
		
		// Current subscribers are kept as pending rather than dropped, so a later provide of the
		// same id can acknowledge them again without a new Subscribe.
		if(success && collections.activeSubscribersContains(dataId)) {
			List<SDPNode> activeSubscribers = collections.activeSubscribersRemove(dataId);
			collections.pendingSubscribersAdd(dataId, activeSubscribers);
			SDPMessage revoke = SDPMessageFactory.createSDPMessageRevoke(
					new SDPMessageDataIds(
							new int [] {dataId}));
		
			notify(
					revoke, 
					activeSubscribers.toArray(new SDPNode[activeSubscribers.size()]));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isProvider(int dataId) {
		return collections.providedDataIdsContains(dataId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void subscribe(int dataId) {
		
		// A repeated subscribe while pending or active is ignored, so no duplicate Subscribe
		// message is broadcast.
		if(!isSubscriber(dataId)) {
			collections.pendingSubscriptionsAdd(dataId);
			// Pending notification
			if(statusListener != null) {
				statusListener.statusChanged(dataId, SubscriptionStatus.PENDING);
			}
				
			SDPMessage subscribe = SDPMessageFactory.createSDPMessageSubscribe(
					new SDPMessageDataIds(new int [] {dataId}));
				
			notify(
					subscribe, 
					collections.getConnectedNodes().toArray(new SDPNode[collections.getConnectedNodes().size()]));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unsubscribe(int dataId) {
		
		// Listeners see NONE before any message goes out; a pending subscription only has local
		// state, while an active one also sends Unsubscribe to the node that acknowledged it.
		if(isSubscriber(dataId)) {
			// None notification
			if(statusListener != null) {
				statusListener.statusChanged(dataId, SubscriptionStatus.NONE);
			}
		
			if(collections.activeSubscriptionsContains(dataId)) {
			
				SDPNode activeSubscription = collections.activeSubscriptionsRemove(dataId);
			
	 			SDPMessage unsubscribe = SDPMessageFactory.createSDPMessageUnsubscribe(
						new SDPMessageDataIds(
								new int [] {dataId}));
			
				notify(
						unsubscribe, 
						activeSubscription);
			}
			
			collections.pendingSubscriptionsRemove(dataId);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSubscriber(int dataId) {
		return collections.pendingSubscriptionsContains(dataId) || collections.activeSubscriptionsContains(dataId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void query() {
		
		SDPMessage query = SDPMessageFactory.createSDPMessageQuery(0xffff);
				
		notify(query, collections.getConnectedNodes().toArray(new SDPNode[collections.getConnectedNodes().size()]));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void request(int dataId) {
		
		// A node never requests an id it provides itself; the id is remembered so the first
		// matching Data message is delivered once and the entry is then cleared.
		if(!isProvider(dataId)) {
			collections.requestedDataIdsAdd(dataId);
			SDPMessage request = SDPMessageFactory
					.createSDPMessageRequest(
							new SDPMessageDataIds(
									new int [] {dataId}));
			notify(
					request, 
					collections.getConnectedNodes().toArray(new SDPNode[collections.getConnectedNodes().size()]));
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void send(int dataId, byte[] data) {
		
		// Data is sent only to nodes with an active subscription on the id; pending subscribers
		// and nodes without a subscription get nothing.
		if(collections.activeSubscribersContains(dataId)) {
			List<SDPNode> activeSubscriptions = collections.getActiveSubscribers().get(dataId);
	
			SDPMessage dataMessage = SDPMessageFactory.createSDPMessageData(
					dataId,
					new SDPMessagePackedData(data));
			
			notify(
					dataMessage, 
					activeSubscriptions.toArray(new SDPNode[activeSubscriptions.size()]));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addDataListener(SDPDataListener listener) {
		dataListener = listener;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addStatusListener(SDPStatusListener listener) {
		statusListener = listener;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notify(SDPMessage message, SDPNode ...nodes) {
		// Delivery is synchronous: each receiver's update runs, and may send further messages,
		// before the next node is notified.
		for(SDPNode node : nodes) {
			node.update(message, this);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(SDPMessage message, SDPNode fromNode) {
		
	
		if(message == null) {
			throw new NullPointerException("message is null");
		}
		if(fromNode == null) {
			throw new NullPointerException("fromNode is null");
		}
		
		
		
		// header
		int[] dataIds = message.getMessageHeader().getDataIds().getIds();
		// The counter for a message type is only incremented after its handler returns, so a
		// handler that throws leaves the counters unchanged.
		switch(message.getMessageHeader().getMessageType()) {
		case SUBSCRIBE:
			updateForMessageTypeSubscribe(fromNode, dataIds);
			isp.incrementCounter(SDPMessageType.SUBSCRIBE);
			break;
		case UNSUBSCRIBE:
			updateForMessageTypeUnsubscribe(fromNode, dataIds);
			isp.incrementCounter(SDPMessageType.UNSUBSCRIBE);
			break;
		case REQUEST:
			updateForMessageTypeRequest(message, fromNode, dataIds);
			isp.incrementCounter(SDPMessageType.REQUEST);
			break;
		case QUERY:
			updateForMessageTypeQuery(fromNode);
			isp.incrementCounter(SDPMessageType.QUERY);
			break;
		case ACKNOWLEDGE:
			updateForMessageTypeAcknowledge(fromNode, dataIds);
			isp.incrementCounter(SDPMessageType.ACKNOWLEDGE);
			break;
		case REVOKE:
			updateForMessageTypeRevoke(message, dataIds);
			isp.incrementCounter(SDPMessageType.REVOKE);
			break;
		case DATA:
			updateForMessageTypeData(message, fromNode, dataIds);
			isp.incrementCounter(SDPMessageType.DATA);
			break;
		case PROVIDE:
			updateForMessageTypeProvide(message, fromNode, dataIds);
			isp.incrementCounter(SDPMessageType.PROVIDE);
			break;
		default:
			throw new IllegalArgumentException("Not a known message type: " + message.getMessageHeader().getMessageType().toString());
		}
	}
	
	/**
	 * Handles an incoming Provide message and forwards to other nodes.
	 * @param message the message
	 * @param fromNode the node that sent the message
	 * @param dataIds the data ids that the message is for
	 */
	private void updateForMessageTypeProvide(SDPMessage message,
			SDPNode fromNode, int[] dataIds) {
		
		List<Integer> matchingPendingSubscribes = new ArrayList<Integer>();
		
		for(int dataId : dataIds) {
			
			// add new provider
			if(!collections.providersContains(dataId)) {
				
				collections.providersAdd(dataId, fromNode);
				
				// forward
				for(SDPNode node : collections.getConnectedNodes()) {
					if(!fromNode.equals(node)) {
						node.update(message, this);
					}
				}
				
				// Found matching pending subscribe
				if(collections.pendingSubscriptionsContains(dataId)) {
					matchingPendingSubscribes.add(dataId);
				}
			}
			
		}
		
		// All pending subscriptions matched by this Provide go back to the announcing node as one
		// Subscribe; for example ids 3 and 7 become a single message carrying {3, 7}.
		if(!matchingPendingSubscribes.isEmpty()) {
			
			int[] matchingDataIds = new int[matchingPendingSubscribes.size()];
			
			for(int i = 0; i < matchingDataIds.length; i++)
				matchingDataIds[i] = matchingPendingSubscribes.get(i);
			
			SDPMessage subscribe = SDPMessageFactory.createSDPMessageSubscribe(new SDPMessageDataIds(matchingDataIds));
			notify(subscribe, fromNode);
			
		}
	}

	/**
	 * Handles an incoming Data message and forwards to other nodes, also notifies connected Data Listener.
	 * @param message the message
	 * @param fromNode the node that sent the message
	 * @param dataIds the data ids that the message is for
	 */
	private void updateForMessageTypeData(SDPMessage message,
			SDPNode fromNode, int[] dataIds) {

		for(int dataId : dataIds) {
			
			// We have active subscription on this data id
			if(dataListener != null) {
				// Subscribed data is handed to the listener on every message, while requested data
				// is delivered once and the request is then cleared.
				if(collections.activeSubscriptionsContains(dataId)) {
					dataListener.receive(dataId, message.getPackedData().getPackedData());
				} 
				// It was a requested data id
				else if(collections.requestedDataIdsContains(dataId)) {
					collections.requestedDataIdsRemove(dataId);
					dataListener.receive(dataId, message.getPackedData().getPackedData());
				}
			}
			
			// if active subscribers
			if(collections.activeSubscribersContains(dataId)) {
				Set<SDPNode> forwardToNodes = new HashSet<SDPNode>();
				forwardToNodes.addAll(collections.getActiveSubscribers().get(dataId));
				
				// Do not send to self and from node
				forwardToNodes.remove(this);
				forwardToNodes.remove(fromNode);
				
				notify(message, forwardToNodes.toArray(new SDPNode[forwardToNodes.size()]));
			}
			
			// Remove pendingRequest on this data id and notify
			notify(message, collections.removePendingRequest(dataId).toArray(new SDPNode[0]));
		}
	}

	/**
	 * Handles an incoming Revoke message and forwards to other nodes.
	 * @param message the message
	 * @param dataIds the data ids that the message is for
	 */
	private void updateForMessageTypeRevoke(SDPMessage message, int[] dataIds) {
		
		for(int dataId : dataIds) {

			// A Revoke moves this node's own subscription back to pending and also demotes
			// downstream subscribers, then passes the Revoke on to them.
			if(collections.activeSubscriptionsContains(dataId)) {
				collections.subscriptionsChangeStateToPending(dataId);
				
				if(statusListener != null) {
					statusListener.statusChanged(dataId, SubscriptionStatus.PENDING);
				}
			}
			
			if(collections.activeSubscribersContains(dataId)) {
				List<SDPNode> nodes = collections.activeSubscribersRemove(dataId);
				collections.pendingSubscribersAdd(dataId, nodes);
			
				notify(message, nodes.toArray(new SDPNode[nodes.size()]));
			}
		}
	}
	
	/**
	 * Handles an incoming Acknowledge message and forwards to other nodes.
	 * @param fromNode the node that sent the message
	 * @param dataIds the data ids that the message is for
	 */
	private void updateForMessageTypeAcknowledge(SDPNode fromNode,
			int[] dataIds) {
		for(int dataId : dataIds) {

			// The node that sent the Acknowledge becomes the holder of the active subscription,
			// and a later Unsubscribe is sent to it.
			if(collections.pendingSubscriptionsContains(dataId)) {
				collections.subscriptionsChangeStateToActive(dataId, fromNode);
				
				if(statusListener != null) {
					statusListener.statusChanged(dataId, SubscriptionStatus.SUBSCRIBED);
				}
			}

			if(collections.pendingSubscribersContains(dataId)) {
				List<SDPNode> pending = collections.pendingSubscribersRemove(dataId);
				
				for(SDPNode node : pending) {
					collections.subscribersChangeStateToActive(dataId, node);
				}
				
				SDPMessage acknowledge = SDPMessageFactory
						.createSDPMessageAcknowledge(
								new SDPMessageDataIds(
										new int[] {dataId}));
				
				notify(acknowledge, pending.toArray(new SDPNode[pending.size()]));
			}
			
		}
	}

	/**
	 * Handles an incoming Query message.
	 * @param fromNode the node that sent the message
	 */
	private void updateForMessageTypeQuery(SDPNode fromNode) {
		
		// Always answer with provide message, we know we are connected to him
		List<Integer> allKnownProvidedIds = new ArrayList<Integer>(collections.getProvidedDataIds());
				
		// The reply lists local ids plus ids learned from other providers, but leaves out ids the
		// asking node provided itself so they are not echoed back to it.
		for(Integer dataId : collections.getProviders().keySet()) {
			SDPNode remoteProvider = collections.getProviders().get(dataId);
					
			if(!remoteProvider.equals(fromNode)) {
				allKnownProvidedIds.add(dataId);
			}
		}
				
		// Nothing is sent when no ids are known, so an empty Provide never goes out.
		if(!allKnownProvidedIds.isEmpty()) {
			int[] primitiveList = new int[allKnownProvidedIds.size()];
					
			for(int i = 0; i < allKnownProvidedIds.size(); i++) {
				primitiveList[i] = allKnownProvidedIds.get(i);
			}

			SDPMessage provide = SDPMessageFactory.createSDPMessageProvide(
					new SDPMessageDataIds(primitiveList));

			notify(provide, fromNode);
			}
	}
	
	/**
	 * Handles an incoming Request message and forwards to other nodes, also notifies the connected Data Listener.
	 * @param message the message
	 * @param fromNode the node that sent the message
	 * @param dataIds the data ids that the message is for
	 */
	private void updateForMessageTypeRequest(SDPMessage message,
			SDPNode fromNode, int[] dataIds) {

		for(int dataId : dataIds) {
			
			// A providing node answers from its listener directly; without a data listener the
			// request is dropped with no reply.
			if(isProvider(dataId)) {
				if(dataListener != null) {
			
					// Request retrieve data
					byte[] requestedData = dataListener.request(dataId);
					
					SDPMessage dataMessage = SDPMessageFactory
							.createSDPMessageData(
									dataId,
									new SDPMessagePackedData(requestedData));
			
					notify(dataMessage, fromNode);		
				}
			}
			// Forward on all other connected interfaces, (not the one this came from of course)
			else {
				collections.addPendingRequest(dataId, fromNode);
				
				for(SDPNode sdpNode : collections.getConnectedNodes()) {
					
					// Identity comparison is used here, whereas the other forwarding loops use
					// equals.
					if(sdpNode != fromNode) {
						notify(message, sdpNode);
					}
					
				}
			}
		}
	}
	
	/**
	 * Handles an incoming Unsubscribe message and forwards to other nodes.
	 * @param fromNode the node that sent the message
	 * @param dataIds the data ids that the message is for
	 */
	private void updateForMessageTypeUnsubscribe(SDPNode fromNode,
			int[] dataIds) {

		for(int dataId : dataIds) {
			
			// if active subscribers
			if(collections.activeSubscribersContains(dataId)) {
				List<SDPNode> activeNodes = collections.getActiveSubscribers().get(dataId);
				boolean success = activeNodes.remove(fromNode);
						
				// if active subscriber, remove
				// if no other active subscribers, remove any pending subscription
				// if not a provider, remove subscription and unsubscribe
				if(success && activeNodes.isEmpty() && !isProvider(dataId) ) {
					collections.pendingSubscriptionsRemove(dataId);
							
					if(collections.activeSubscriptionsContains(dataId)) {
						SDPNode node = collections.activeSubscriptionsRemove(dataId);
								
						SDPMessage unsubscribe = SDPMessageFactory.createSDPMessageUnsubscribe(
								new SDPMessageDataIds(new int [] {dataId}));
							
						notify(unsubscribe, node);
					}
				}
				
			}
		}
	}
	
	/**
	 * Handles an incoming Subscribe message and forwards to other nodes or node
	 * @param fromNode the node that sent the message
	 * @param dataIds the data ids that the message is for
	 */
	private void updateForMessageTypeSubscribe(SDPNode fromNode,
			int[] dataIds) {
		for(int dataId : dataIds) {
					
			// A Subscribe is resolved in three ways: acknowledged locally when this node provides
			// the id, forwarded only to the known provider, or flooded to every other connected
			// node when no provider is known yet.
			if(isProvider(dataId)) {
				collections.subscribersChangeStateToActive(dataId, fromNode);
 
				// return acknowledge
				SDPMessage ack = SDPMessageFactory.createSDPMessageAcknowledge(
						new SDPMessageDataIds(new int[] {dataId}));
							
				notify(ack, fromNode);
			}
			else if(collections.providersContains(dataId)) {
				collections.subscribersChangeStateToPending(dataId, fromNode);
						
				SDPNode remoteProvider = collections.getProviders().get(dataId);
						
				// forward to the provider
				SDPMessage subscribe = SDPMessageFactory.createSDPMessageSubscribe(
					new SDPMessageDataIds(new int[] {dataId}));
						
				notify(subscribe, remoteProvider);
			}
			else {
				collections.subscribersChangeStateToPending(dataId, fromNode);
						
				// Forward if not a provider
				SDPMessage subscribe = SDPMessageFactory.createSDPMessageSubscribe(
					new SDPMessageDataIds(new int[] {dataId}));

				Set<SDPNode> allConnectedNodes = collections.getConnectedNodes();
				for(SDPNode connectedNode : allConnectedNodes) {
					if(!connectedNode.equals(fromNode)) {
						notify(subscribe, connectedNode);
					}
				}
			}
		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<SDPNode> connections() {
		// Callers get a read-only view, so the connection set can only change through connect and
		// disconnect.
		return Collections.unmodifiableSet(collections.getConnectedNodes());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer[] provides() {
		return collections.providedDataIds();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer[] subscribes() {
		return collections.subscriptions();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public InServicePerformance getInServicePerformance() {
		return isp;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("SDPNodeImpl:");
		builder.append(" collections: ");
		builder.append(collections);
		builder.append(" isp: ");
		builder.append(isp);
		builder.append(" dataListener: ");
		builder.append(dataListener);
		builder.append(" statusListener: ");
		builder.append(statusListener);
		builder.append(']');
		return builder.toString();
	}
}
