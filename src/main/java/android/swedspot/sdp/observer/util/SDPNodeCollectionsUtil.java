package android.swedspot.sdp.observer.util;

import android.swedspot.sdp.observer.SDPNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Holds internal state. It contains a couple of collections and has methods
 * for adding, removing and fetching objects from these.
 */
public final class SDPNodeCollectionsUtil {

    /**
     * Plain HashSet, unlike the other collections, so concurrent add, remove or iteration here is
     * not guarded; callers of getConnectedNodes receive this live set, not a copy.
     */
    private final Set<SDPNode> connectedNodes = new HashSet<SDPNode>();
    /**
     * The property {@link #providedDataIds} contains the unique dataIds
     * offered by one or more data providers that we know of. We make sure that
     * we don't add the same data id to the set.
     */
    private final SortedSet<Integer> providedDataIds = new ConcurrentSkipListSet<Integer>();

    /**
     * This field holds the dataIds that there have been a request for.
     */
    private final SortedSet<Integer> requestedDataIds = new ConcurrentSkipListSet<Integer>();

    /**
     * Maps a data ID to one provider node; adding a second provider for the same ID replaces the
     * first and returns it.
     */
    private final Map<Integer, SDPNode> providers = new ConcurrentHashMap<Integer, SDPNode>();

    /**
     * The property {@link #pendingSubscriptions} contains data ids of those
     * data items we intend to subscribe to but have not yet requested to
     * receive.
     */
    private final SortedSet<Integer> pendingSubscriptions = new ConcurrentSkipListSet<Integer>();

    /**
     * The property {@link #activeSubscriptions} contains the ids of those data
     * items we have told the provider to send us.
     */
    private final Map<Integer, SDPNode> activeSubscriptions = new ConcurrentHashMap<Integer, SDPNode>();

    /**
     * The property {@link #pendingSubscribers} holds the pending subscribing
     * nodes keyed by the data ID.
     */
    private final Map<Integer, List<SDPNode>> pendingSubscribers = new ConcurrentHashMap<Integer, List<SDPNode>>();

    /**
     * The property {@link #activeSubscribers} holds the active subscribing
     * nodes keyed by the data ID.
     */
    private final Map<Integer, List<SDPNode>> activeSubscribers = new ConcurrentHashMap<Integer, List<SDPNode>>();

    /**
     * A pending request holds a data ID as key and a set of all nodes (that
     * wanted to request this data ID) as an value.
     */
    private final Map<Integer, Set<SDPNode>> pendingRequests = new ConcurrentHashMap<Integer, Set<SDPNode>>();

    /**
     * Returns a snapshot array in ascending order, since the backing set is sorted; later changes
     * to the set do not alter the returned array.
     */
    public Integer[] providedDataIds() {
        return this.providedDataIds.toArray(new Integer[this.providedDataIds.size()]);
    }

    /**
     * Union of pending and active subscription IDs; an ID in both appears once. The result comes
     * from a HashSet, so its order is unspecified, unlike providedDataIds.
     */
    public Integer[] subscriptions() {
        Set<Integer> set = new HashSet<Integer>(this.pendingSubscriptions);
        set.addAll(this.activeSubscriptions.keySet());
        return set.toArray(new Integer[set.size()]);
    }

    public boolean connectedNodesAdd(SDPNode e) {
        return this.connectedNodes.add(e);
    }

    public boolean connectedNodesRemove(SDPNode o) {
        return this.connectedNodes.remove(o);
    }

    public boolean connectedNodesContains(SDPNode o) {
        return this.connectedNodes.contains(o);
    }

    /**
     * Returns the live set itself, so changes made through it bypass the add and remove methods
     * above.
     */
    public Set<SDPNode> getConnectedNodes() {
        return connectedNodes;
    }

    public boolean providedDataIdsAdd(int e) {
        return this.providedDataIds.add(e);
    }

    public boolean providedDataIdsRemove(int o) {
        return this.providedDataIds.remove(o);
    }

    public boolean providedDataIdsContains(int o) {
        return this.providedDataIds.contains(o);
    }

    public SortedSet<Integer> getProvidedDataIds() {
        return providedDataIds;
    }

    public boolean requestedDataIdsAdd(int e) {
        return this.requestedDataIds.add(e);
    }

    public boolean requestedDataIdsRemove(int o) {
        return this.requestedDataIds.remove(o);
    }

    public boolean requestedDataIdsContains(int o) {
        return this.requestedDataIds.contains(o);
    }

    public SortedSet<Integer> getRequestedDataIds() {
        return requestedDataIds;
    }

    /**
     * Returns the provider previously mapped to this ID, or null if there was none.
     * ConcurrentHashMap rejects a null value with NullPointerException.
     */
    public SDPNode providersAdd(int key, SDPNode value) {
        return this.providers.put(key, value);
    }

    public SDPNode providersRemove(int key) {
        return this.providers.remove(key);
    }

    public boolean providersContains(int key) {
        return this.providers.containsKey(key);
    }

    public Map<Integer, SDPNode> getProviders() {
        return providers;
    }

    public boolean pendingSubscriptionsAdd(int e) {
        return this.pendingSubscriptions.add(e);
    }

    public boolean pendingSubscriptionsRemove(int o) {
        return this.pendingSubscriptions.remove(o);
    }

    public boolean pendingSubscriptionsContains(int o) {
        return this.pendingSubscriptions.contains(o);
    }

    public SortedSet<Integer> getPendingSubscriptions() {
        return pendingSubscriptions;
    }

    /**
     * Returns the previous provider for this ID, or null; a null value throws
     * NullPointerException.
     */
    public SDPNode activeSubscriptionsAdd(int key, SDPNode value) {
        return this.activeSubscriptions.put(key, value);
    }

    public SDPNode activeSubscriptionsRemove(int o) {
        return this.activeSubscriptions.remove(o);
    }

    public boolean activeSubscriptionsContains(int o) {
        return this.activeSubscriptions.containsKey(o);
    }

    public Map<Integer, SDPNode> getActiveSubscriptions() {
        return activeSubscriptions;
    }

    /**
     * Moves the supplied data ID from the active subscriptions to the pending
     * subscriptions.
     * 
     * @param dataId
     *            the data ID we want to change state for.
     */
    public void subscriptionsChangeStateToPending(int dataId) {
        // Remove comes before add, so the ID is briefly in neither collection. A concurrent reader
        // of subscriptions() may miss it, but never sees it in both.
        activeSubscriptionsRemove(dataId);
        pendingSubscriptionsAdd(dataId);
    }

    /**
     * Moves the supplied data ID from the pending subscriptions to the active
     * subscriptions, with the supplied node as its provider.
     * 
     * @param dataId
     *            the data ID we want to change state for.
     * @param startingNode
     *            the provider that will start providing the supplied data ID
     */
    public void subscriptionsChangeStateToActive(int dataId, SDPNode startingNode) {
        // Same ordering as the pending move; if the ID was not pending, it is still made active
        // with startingNode.
        pendingSubscriptionsRemove(dataId);
        activeSubscriptionsAdd(dataId, startingNode);
    }

    /**
     * Stores the caller's list as it is; later changes to that list show up in this map.
     */
    public List<SDPNode> pendingSubscribersAdd(int key, List<SDPNode> value) {
        return this.pendingSubscribers.put(key, value);
    }

    public List<SDPNode> pendingSubscribersRemove(int o) {
        return this.pendingSubscribers.remove(o);
    }

    public boolean pendingSubscribersContains(int o) {
        return this.pendingSubscribers.containsKey(o);
    }

    public Map<Integer, List<SDPNode>> getPendingSubscribers() {
        return pendingSubscribers;
    }

    public List<SDPNode> activeSubscribersAdd(int key, List<SDPNode> value) {
        return this.activeSubscribers.put(key, value);
    }

    public List<SDPNode> activeSubscribersRemove(int o) {
        return this.activeSubscribers.remove(o);
    }

    public boolean activeSubscribersContains(int o) {
        return this.activeSubscribers.containsKey(o);
    }

    public Map<Integer, List<SDPNode>> getActiveSubscribers() {
        return activeSubscribers;
    }

    /**
     * Removes the supplied node from the active subscribers of the supplied
     * data ID, where it is one, and puts it on the pending subscribers list.
     * The other active subscribers of the data ID stay active.
     * 
     * @param dataId
     *            the data ID we want to change state for.
     * @param nodeToBePutOnPendingSubscribersList
     *            the node subscribing to the supplied data ID
     */
    public void subscribersChangeStateToPending(int dataId, SDPNode nodeToBePutOnPendingSubscribersList) {
        if (activeSubscribersContains(dataId)) {
            activeSubscribers.get(dataId).remove(nodeToBePutOnPendingSubscribersList);
        }
        addNodeToPendingSubscribers(dataId, nodeToBePutOnPendingSubscribersList);
    }

    /**
     * Removes all pending subscribers of the supplied data ID and puts the
     * supplied node on the active subscribers list.
     * 
     * @param dataId
     *            the data ID we want to change state for.
     * @param nodeToBePutOnActiveSubscribersList
     *            the node to indicate that we start providing for
     */
    public void subscribersChangeStateToActive(int dataId, SDPNode nodeToBePutOnActiveSubscribersList) {
        // Drops every pending subscriber of the ID, then records only the supplied node as active,
        // merging it into any list already active for the ID.
        pendingSubscribersRemove(dataId);
        addNodeToActiveSubscribers(dataId, nodeToBePutOnActiveSubscribersList);
    }

    /**
     * Adds the supplied nodes as pending with the corresponding data id.
     * 
     * @param key
     *            the key
     * @param node
     *            the value
     */
    public void addPendingRequest(int key, SDPNode node) {
        // An empty set is replaced rather than reused. The get, check and put are not atomic, so
        // two threads adding for a new ID at once can each put a set and one node is lost. The
        // inner HashSet is not thread-safe.
        Set<SDPNode> existingSet = pendingRequests.get(key);
        if (existingSet == null || existingSet.isEmpty()) {
            Set<SDPNode> newSet = new HashSet<SDPNode>();
            newSet.add(node);
            pendingRequests.put(key, newSet);
        } else {
            existingSet.add(node);
        }
    }

    /**
     * Removes all the pending nodes of the given data ID.
     * 
     * @param dataId
     *            the data ID we are interested in
     * @return the removed values
     */
    public Set<SDPNode> removePendingRequest(int dataId) {
        // Never returns null: an ID with no pending requests yields a new empty set, so callers
        // can iterate without checking.
        Set<SDPNode> removedNodes = pendingRequests.remove(dataId);
        if (removedNodes == null) {
            return new HashSet<SDPNode>();
        }
        return removedNodes;
    }

    /**
     * Duplicates are skipped with contains, which relies on SDPNode equals. The check and add on
     * the ArrayList are not atomic.
     */
    private void addNodeToActiveSubscribers(int dataId, SDPNode nodeToAdd) {
        if (activeSubscribersContains(dataId)) {
            List<SDPNode> nodeList = activeSubscribers.get(dataId);
            if (!nodeList.contains(nodeToAdd)) {
                nodeList.add(nodeToAdd);
            }
        } else {
            // First subscriber for this ID creates the list; the contains-then-put pair is not
            // atomic.
            List<SDPNode> lst = new ArrayList<SDPNode>();
            lst.add(nodeToAdd);
            activeSubscribers.put(dataId, lst);
        }
    }

    /**
     * Mirror of addNodeToActiveSubscribers for the pending map, with the same duplicate rule and
     * the same race on first insert.
     */
    private void addNodeToPendingSubscribers(int dataId, SDPNode nodeToAdd) {
        if (pendingSubscribersContains(dataId)) {
            List<SDPNode> nodeList = pendingSubscribers.get(dataId);
            if (!nodeList.contains(nodeToAdd)) {
                nodeList.add(nodeToAdd);
            }
        } else {
            List<SDPNode> lst = new ArrayList<SDPNode>();
            lst.add(nodeToAdd);
            pendingSubscribers.put(dataId, lst);
        }
    }

    /**
     * Reports only collection sizes, not contents; pendingRequests is left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        builder.append("SDPNodeCollectionsUtil:");
        builder.append(" connectedNodes.size: ");
        builder.append(connectedNodes.size());
        builder.append(" providedDataIds.size: ");
        builder.append(providedDataIds.size());
        builder.append(" requestedDataIds.size: ");
        builder.append(requestedDataIds.size());
        builder.append(" providers.size: ");
        builder.append(providers.size());
        builder.append(" pendingSubscriptions.size: ");
        builder.append(pendingSubscriptions.size());
        builder.append(" activeSubscriptions.size: ");
        builder.append(activeSubscriptions.size());
        builder.append(" pendingSubscribers.size: ");
        builder.append(pendingSubscribers.size());
        builder.append(" activeSubscribers.size: ");
        builder.append(activeSubscribers.size());
        builder.append(']');
        return builder.toString();
    }
}
