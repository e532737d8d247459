package android.swedspot.sdp;

import android.swedspot.sdp.observer.SDPGatewayNode;
import android.swedspot.sdp.observer.SDPNode;
import android.swedspot.sdp.observer.SDPNodeImpl;
import android.swedspot.sdp.observer.SocketChannelNBClientSDPNode;
import android.swedspot.sdp.observer.SocketChannelNBServerSDPNode;

/**
 * Factory class for creating SDPNode instances.
 */
public final class SDPFactory {

	/**
	 * Private so the factory is never instantiated; all creation goes through the static methods.
	 */
	private SDPFactory() {
		super();
	}

	/**
	 * Creates an instance of the interface SDPNode.
	 * 
	 * @return an instance of the SDPNodeImpl class (implementing the SDPNode
	 *         interface).
	 */
	public static SDPNode createNodeInstance() {
		// Callers get only the SDPNode interface, so the implementation can change without
		// touching them.
		return new SDPNodeImpl();
	}

	/**
	 * Creates an instance of the interface SDPGatewayNode.
	 * 
	 * This node is also referred to as the client gateway node.
	 * 
	 * @return a SocketChannelNBClientSDPNode object
	 */
	public static SDPGatewayNode createGatewayClientInstance() {
		// Client and server gateways share one interface; only the factory choice decides the
		// role.
		return new SocketChannelNBClientSDPNode();
	}

	/**
	 * Creates an instance of the interface SDPGatewayNode.
	 * 
	 * This node is also referred to as the server gateway node.
	 * 
	 * @return a SocketChannelNBServerSDPNode object
	 */
	public static SDPGatewayNode createGatewayServerInstance() {
		return new SocketChannelNBServerSDPNode();
	}
}
