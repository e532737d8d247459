package android.swedspot.scs;

import android.swedspot.scs.data.DataType;
import android.swedspot.scs.data.SCSData;

/**
 * A SCS instance represents a single node.
 * A node is a service that can provide signals and consume signals.
 * 
 * The SCS designates between 3 kinds of entities. 
 * 
 * Publisher: Provides a signal.
 * 
 * Subscriber: subscribes to signal from a provider.
 * 
 * Requester: Requests a response from a provider.
 *
 */
public interface SCS {
	
	/**
	 * Returns what data type is used for a specific signal. 
	 * 
	 * @param dataId
	 * @return
	 */
	DataType getDataType(int dataId);
	
    /**
     * Notify the SCS that this publisher provides a signal.
     * Other entities in the SCS infrastructure will be made aware of this signal.
     * Note that this is just an optimization and is not necessary in order to use the infrastructure.
     * However, it is advisable to use it for signals provided during a long time.
     *  
     * @param dataId
     */
	void provide(int dataId);

	/**
	 * Notify the SCS that we no longer is providing this signal.
	 * 
	 * This is only an optimization so it's fine to let the signal stay in 
	 * "provided" state until it is time to remove this SCS instance.
	 * 
	 * @param dataId
	 */
	void unprovide(int dataId);

	/**
	 * Subscribes to the specific signal.
	 * 
	 * @param dataId
	 */
	void subscribe(int dataId);

	/**
	 * Removes the subscription.
	 * 
	 * If there is no subscription then this method does nothing.
	 * 
	 * @param dataId
	 */
	void unsubscribe(int dataId);

	/**
	 * Request data from another instance in the SCS infrastructure.
	 * The result will be delivered to the same SCSDataListener as the receive method, 
	 * i.e. the method receive will be called. This means that request is an asynchronous operation.
	 * 
	 * @param dataId
	 */
	void request(int dataId);

	/**
	 * Sets the SCSDataListener. 
	 * 
	 * @param listener
	 */
	void setDataListener(SCSDataListener listener);

    /**
     * Replaces any earlier status listener; passing null detaches the status callback from the
     * node.
     */
    void setStatusListener(SCSStatusListener listener);
    
	/**
	 * Sends a signal to any subscriber of this signal. 
	 * 
	 * @param dataId The id of the signal to send.
	 * @param data The data of the signal to send.
	 */
	void send(int dataId, SCSData data);
}
