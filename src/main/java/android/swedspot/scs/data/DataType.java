/*
 * Signal value types; configured type names are mapped onto these constants.
 */
package android.swedspot.scs.data;

public enum DataType {
	UINT8,
    UINT16,
    UINT32,
    BLOB,
    STRING,
    IMAGE,
	BOOLEAN,
    DOUBLE,
    FLOAT,
    INTEGER,
    LONG,
    SHORT,
    DATE,
}
