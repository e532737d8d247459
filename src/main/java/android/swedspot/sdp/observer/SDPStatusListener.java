package android.swedspot.sdp.observer;

import android.swedspot.sdp.SubscriptionStatus;

/**
 * Status listener that is notified about changes in the status of data subscriptions.
 */
public interface SDPStatusListener {

	/**
	 * Notifies when the status changed on a subscription with specified data id.
	 * @param dataId the data id
	 * @param status the subscription status
	 */
	void statusChanged(int dataId, SubscriptionStatus status);
}
