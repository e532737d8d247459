/*
 * Builds SCS instances and turns raw signal bytes into typed SCSData values. The byte path runs
 * from a signal id, through the configuration's type name for that id, to a switch on DataType
 * that picks the wrapper class and checks the byte length wherever the type has a fixed size.
 */
package android.swedspot.scs;

import android.swedspot.scs.data.Blob;
import android.swedspot.scs.data.DataType;
import android.swedspot.scs.data.SCSBoolean;
import android.swedspot.scs.data.SCSData;
import android.swedspot.scs.data.SCSDate;
import android.swedspot.scs.data.SCSDouble;
import android.swedspot.scs.data.SCSFloat;
import android.swedspot.scs.data.SCSImage;
import android.swedspot.scs.data.SCSInteger;
import android.swedspot.scs.data.SCSLong;
import android.swedspot.scs.data.SCSShort;
import android.swedspot.scs.data.SCSString;
import android.swedspot.scs.data.Uint16;
import android.swedspot.scs.data.Uint32;
import android.swedspot.scs.data.Uint8;
import android.swedspot.sdp.configuration.Configuration;
import android.swedspot.sdp.observer.SDPNode;

/**
 * Factory class for creating new instances of SCS.
 *
 */
public final class SCSFactory {
	
	/**
	 * Private, so the class is only used through its static methods.
	 */
	private SCSFactory() {
		super();
	}
	
	/**
	 * Creates a new instance of SCS.
	 * 
	 * @param sdpNode
	 * @param configuration
	 * @return
	 */
	public static SCS createSCSInstance(SDPNode sdpNode, Configuration configuration) {
		if (sdpNode == null) {
			throw new NullPointerException("sdpNode is null");
		}
		if (configuration == null) {
			throw new NullPointerException("configuration is null");
		}
		
		return new SCSImpl(sdpNode, configuration);
	}
	
	/**
	 * The configuration's type name is mapped with DataType.valueOf, which throws
	 * IllegalArgumentException when the name matches no constant; the bytes are not looked at
	 * until the switch below.
	 */
	public static SCSData create(int signalId, byte[] data, Configuration configuration) {
		DataType type = DataType.valueOf(configuration.getDataType(signalId));

		return create(type, data);
	}

	/**
	 * Wraps the raw bytes in the matching SCSData type.
	 * Returns null if the length does not fit a fixed-size type.
	 */
	public static SCSData create(DataType type, byte[] data) {
		SCSData returnValue = null;
		
		// Fixed sizes are 1 byte for UINT8 and BOOLEAN, 2 for UINT16 and SHORT, 4 for UINT32,
		// FLOAT and INTEGER, and 8 for DOUBLE, LONG and DATE, while BLOB, STRING and IMAGE take
		// any length. A wrong length leaves the result null, so INTEGER with 3 bytes gives null.
		switch(type) {
		case UINT8:
			if (data.length == 1) 
				returnValue = new Uint8(data);
			break;
		case UINT16:
			if (data.length == 2) returnValue = new Uint16(data);
			break;
		case UINT32:
			if (data.length == 4) returnValue = new Uint32(data);
			break;
		case BLOB:
			returnValue = new Blob(data);
			break;
		case STRING:
			returnValue = new SCSString(data);
			break;
		case IMAGE:
			returnValue = new SCSImage(data);
			break;
		case DOUBLE:
			if (data.length == 8) returnValue = new SCSDouble(data);
			break;
		case FLOAT:
			if (data.length == 4) returnValue = new SCSFloat(data);
			break;
		case INTEGER:
			if (data.length == 4) returnValue = new SCSInteger(data);
			break;
		case LONG:
			if (data.length == 8) returnValue = new SCSLong(data);
			break;
		case DATE:
			if (data.length == 8) returnValue = new SCSDate(data);
			break;
		case SHORT:
			if (data.length == 2) returnValue = new SCSShort(data);
			break;
		case BOOLEAN:
			if (data.length == 1) returnValue = new SCSBoolean(data);
			break;
		}
		
		return returnValue;
	}

}
