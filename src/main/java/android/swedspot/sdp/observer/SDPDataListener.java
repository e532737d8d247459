/*
 * Callback for incoming signal data and for answering signal requests by id.
 */
package android.swedspot.sdp.observer;

public interface SDPDataListener {
    void receive(int signalId, byte[] data);

    byte[] request(int signalId);
}
