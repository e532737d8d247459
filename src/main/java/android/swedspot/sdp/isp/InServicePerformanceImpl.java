/*
 * Counts SDP messages per message type and reports the milliseconds elapsed since construction.
 * The constructor seeds zero counters for eight types and records the start time. incrementCounter
 * bumps a counter in place, and getInServicePerformance and toString read the same map.
 */
package android.swedspot.sdp.isp;

import android.swedspot.sdp.SDPMessageType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class InServicePerformanceImpl implements InServicePerformance {

    /**
     * Keys are message types and values are mutable AtomicLong counters, which are incremented in
     * place rather than replaced.
     */
    private final Map<SDPMessageType, AtomicLong> ispMap = new HashMap<>();

    private final long creationTime;

    /**
     * The constructor initialises the isp message-container to the current uptime-value. Every message-type's counter
     * is initialised to zero.
     * 
     */
    public InServicePerformanceImpl() {
        ispMap.put(SDPMessageType.ACKNOWLEDGE, new AtomicLong(0));
        ispMap.put(SDPMessageType.DATA, new AtomicLong(0));
        ispMap.put(SDPMessageType.PROVIDE, new AtomicLong(0));
        ispMap.put(SDPMessageType.QUERY, new AtomicLong(0));
        ispMap.put(SDPMessageType.REQUEST, new AtomicLong(0));
        ispMap.put(SDPMessageType.REVOKE, new AtomicLong(0));
        ispMap.put(SDPMessageType.SUBSCRIBE, new AtomicLong(0));
        ispMap.put(SDPMessageType.UNSUBSCRIBE, new AtomicLong(0));
        // Taken after the counters are seeded, and uptime() measures from this wall-clock instant.
        creationTime = System.currentTimeMillis();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.swedspot.sdp.isp.InServicePerformance#uptime()
     */
    public long uptime() {
        // Wall-clock difference: created at 1000 ms and read at 4500 ms gives 3500.
        return System.currentTimeMillis() - creationTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.swedspot.sdp.isp.InServicePerformance#getInServicePerformance()
     */
    public Map<SDPMessageType, AtomicLong> getInServicePerformance() {
        // A read-only view rather than a copy, so the values are the live counters and later
        // increments show through it.
        return Collections.unmodifiableMap(ispMap);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.swedspot.sdp.isp.InServicePerformance#incrementCounter(android.swedspot.sdp.SDPMessageType)
     */
    public void incrementCounter(SDPMessageType sdpMessageType) {
        if (sdpMessageType == null)
            throw new NullPointerException("sdpMessageType is null");

        AtomicLong counter = ispMap.get(sdpMessageType);
        // A type the constructor did not seed starts a fresh counter at zero, so its first
        // increment yields one.
        if (counter == null)
            counter = new AtomicLong(0);

        counter.getAndIncrement();
        // Registers a newly created counter, and for an existing one it stores the same object
        // back.
        ispMap.put(sdpMessageType, counter);
    }

    public String toString() {
        return "[InServicePerformanceImpl:" + " # of ACKNOWLEDGEs received: "
                + ispMap.get(SDPMessageType.ACKNOWLEDGE) + ", # of DATAs received: "
                + ispMap.get(SDPMessageType.DATA) + ", # of PROVIDEs received: "
                + ispMap.get(SDPMessageType.PROVIDE) + ", # of QUERYs received: "
                + ispMap.get(SDPMessageType.QUERY) + ", # of REQUESTs received: "
                + ispMap.get(SDPMessageType.REQUEST) + ", # of REVOKEs received: "
                + ispMap.get(SDPMessageType.REVOKE) + ", # of SUBSCRIBEs received: "
                + ispMap.get(SDPMessageType.SUBSCRIBE) + ", # of UNSUBSCRIBEs received: "
                + ispMap.get(SDPMessageType.UNSUBSCRIBE) + ", uptime: " + uptime() + ']';
    }

}
