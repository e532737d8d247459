package android.swedspot.sdp;

/**
 * Subscription state of an SDP node.
 */
public enum SubscriptionStatus {
	/**
	 * PENDING sits between NONE and SUBSCRIBED while a subscription is awaiting completion.
	 */
	NONE,
	PENDING,
	SUBSCRIBED;
	
}
