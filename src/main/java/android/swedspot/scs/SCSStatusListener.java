/*
 * Receives per-signal subscription status changes, relayed by SCSImpl.
 */
package android.swedspot.scs;

import android.swedspot.sdp.SubscriptionStatus;

public interface SCSStatusListener {
	public void statusChanged(int dataId, SubscriptionStatus status);
}
