package android.swedspot.scs;

import android.swedspot.scs.data.SCSData;

/**
 * A listener of data with a specific ID.
 *
 */
public interface SCSDataListener {

    /**
     * Receive data with a specific ID. The data is provided in the {@link SCSData} object.
     * 
     * @param dataId
     * @param data
     */
    void receive(int dataId, SCSData data);
    
    /**
     * Invoked when data with a specific ID is requested from this node.
     * 
     * @param dataId
     * @return the data to reply with.
     * Can NOT return null
     */
    SCSData request(int dataId);
}
