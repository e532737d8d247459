package android.swedspot.sdp.isp;

import android.swedspot.sdp.SDPMessageType;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-node counters of SDP messages, one per SDPMessageType, plus the time elapsed since the
 * container was created.
 */
public interface InServicePerformance {
    /**
     * Returns the uptime since creation of the ISP-container
     * 
     * @return the uptime in milliseconds
     */
    long uptime();

    /**
     * Returns the in service performance container as a Map\<SDPMessageType, AtomicLong\>
     * 
     * @return an unmodifiable instance of the map
     */
    Map<SDPMessageType, AtomicLong> getInServicePerformance();

    /**
     * Increases the counter of a specific SDPMessageType. This will instance the AtomicLong counter from 0 if the
     * sdpMessageType is unregistered
     * 
     * @param sdpMessageType
     *            which object to increase the counter
     * @throws NullPointerException
     *             if any argument is null
     */
    void incrementCounter(SDPMessageType sdpMessageType);
}
