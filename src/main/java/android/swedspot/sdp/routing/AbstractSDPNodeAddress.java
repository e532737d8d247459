/*
 * Base for node addresses: stores the address type given at construction and returns it unchanged
 * from getType.
 */
package android.swedspot.sdp.routing;

public abstract class AbstractSDPNodeAddress implements SDPNodeAddress {
    private final SDPNodeAddress.Type type;

    public AbstractSDPNodeAddress(SDPNodeAddress.Type type) {
        this.type = type;
    }

    @Override
    public SDPNodeAddress.Type getType() {
        return type;
    }

}
