/*
 * A typed signal value exposing its data type and raw bytes.
 */
package android.swedspot.scs.data;

public interface SCSData {
	DataType getDataType();
	byte[] getData();
}
