/*
 * Callback contract that is told when a connection's status changes.
 */
package android.swedspot.sdp.observer;

import android.swedspot.sdp.ConnectionStatus;

public interface SDPConnectionListener {
	void connectionStatusChanged(ConnectionStatus connectionStatus);
}
