package android.swedspot.sdp.routing;

/**
 * The TCP address of a gateway: a host name or address and a port.
 */
public class SDPNodeEthAddress extends AbstractSDPNodeAddress {
    private final String address;
    private final int port;

    public SDPNodeEthAddress(String address, int port) {
        super(SDPNodeAddress.Type.TCP);
        this.address = address;
        this.port = port;
    }

    /**
     * @return the host name or address as given
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

}
