/*
 * Adapts an SDPNode to the SCS interface: provide, subscribe, request and their opposites pass
 * straight to the node, while two inner adapters translate node callbacks for the listeners set
 * here. Incoming bytes are typed through SCSFactory and the shared Configuration, and outgoing
 * values are checked against the configured type before their bytes are sent.
 */
package android.swedspot.scs;

import android.swedspot.scs.data.DataType;
import android.swedspot.scs.data.SCSData;
import android.swedspot.sdp.SubscriptionStatus;
import android.swedspot.sdp.configuration.Configuration;
import android.swedspot.sdp.observer.SDPDataListener;
import android.swedspot.sdp.observer.SDPNode;
import android.swedspot.sdp.observer.SDPStatusListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCSImpl implements SCS {
	private static final Logger LOGGER = LoggerFactory.getLogger(SCSImpl.class);
	
	private final SDPNode sdpNode;
	private final Configuration configuration;
	private SCSStatusListener statusListener;
	private SCSDataListener dataListener;
	
	
	public SCSImpl(SDPNode sdpNode, Configuration configuration) {
		this.configuration = configuration;
		this.sdpNode = sdpNode;
	}

	public DataType getDataType(int dataId) {
		return checkDataType(dataId);
	}
	
	/**
	 * Reads dataListener at each call, so it follows whichever listener was set last. A request
	 * with no listener is answered with an empty byte array; otherwise the listener's SCSData is
	 * turned back into bytes.
	 */
	private final SDPDataListener sdpDataListener = new SDPDataListener() {

		public byte[] request(int dataId) {
			byte[] data = null;
			if (dataListener == null) {
				data = new byte[0];
			} else {
				SCSData scsData = dataListener.request(dataId);
				data = scsData.getData();
			}
			
			return data;
		}
		
		public void receive(int dataId, byte[] data) {
			if (dataListener != null) {
				// Null means the bytes did not fit the configured type's size, so the value is
				// logged and dropped rather than passed on.
				SCSData scsData = SCSFactory.create(dataId, data, configuration);
				if (scsData == null) {
					LOGGER.error("Failed to create SCSData in receive");
				} else {
					dataListener.receive(dataId, scsData);
				}
			}
		}
	};

	final SDPStatusListener sdpStatusListener = new SDPStatusListener() {
		public void statusChanged(int dataId, SubscriptionStatus status) {
			if (statusListener!=null)
				statusListener.statusChanged(dataId, status);
		}
	};
	
	public void provide(int dataId) {
		sdpNode.provide(dataId);
	}

	public void unprovide(int dataId) {
		sdpNode.unprovide(dataId);
	}

	public void subscribe(int dataId) {
		sdpNode.subscribe(dataId);
	}

	public void unsubscribe(int dataId) {
		sdpNode.unsubscribe(dataId);
	}
	
	public void request(int dataId) {
		sdpNode.request(dataId);
	}
	
	public void setDataListener(SCSDataListener listener) {
		this.dataListener = listener;
		// Registers the one shared adapter, or null once the listener is cleared, so the node
		// never sees the SCSDataListener itself.
		sdpNode.addDataListener( (listener == null) ? null : sdpDataListener);
	}
	
	public void setStatusListener(SCSStatusListener listener) {
		this.statusListener = listener;
		sdpNode.addStatusListener( (listener==null)? null: sdpStatusListener);
	}
	
	public void send(int dataId, SCSData data) {
		if (data == null) {
			throw new NullPointerException("data is null");
		}
		
		// The value's own type must equal the type configured for dataId, so a Uint32 sent on an
		// INTEGER signal is rejected even though both hold 4 bytes.
		if (data.getDataType() != this.getDataType(dataId)) {
			throw new IllegalArgumentException("Data was of the wrong type");
		}
		
		sdpNode.send(dataId, data.getData());
	}
	
	private DataType checkDataType(int dataId) throws IllegalArgumentException {
		
		return DataType.valueOf(configuration.getDataType(dataId));
	}
}
