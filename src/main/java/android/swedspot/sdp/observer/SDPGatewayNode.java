package android.swedspot.sdp.observer;

import android.swedspot.sdp.routing.SDPNodeAddress;

/**
 * Interface for a specialised SDP Node with switching and/or routing functionality. Implementations of this interface
 * handles incoming connections and also serves as a bridge for the SDP-Nodes in the network.
 */
public interface SDPGatewayNode extends SDPNode {

    /**
     * Initialises the gateway with server address and the router
     * 
     * @param nodeAddress
     * @param router
     */
    void init(SDPNodeAddress nodeAddress, SDPNode router);

    /**
     * Start the gateway
     */
    void start();

    /**
     * Stop the gateway
     */
    void stop();

    /**
     * Set a connection listener for the gateway.
     * 
     * @param connectionListener
     */
    void setConnectionListener(SDPConnectionListener connectionListener);
}
