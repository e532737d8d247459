/*
 * Node addresses report their type; the enum defines TCP as its only value.
 */
package android.swedspot.sdp.routing;

public interface SDPNodeAddress {

    public enum Type {
        TCP;
    }

    public Type getType();

}
