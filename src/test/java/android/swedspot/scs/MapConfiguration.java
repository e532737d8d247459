/*
 * A Configuration for the tests, backed by a map from signal id to a DataType name and filled
 * through chained signal calls. Only the type lookups work; the other methods throw
 * UnsupportedOperationException, so a test path that reaches them fails.
 */
package android.swedspot.scs;

import android.swedspot.sdp.configuration.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * The caller's configuration in the tests: signal id to the name of its DataType.
 */
final class MapConfiguration implements Configuration {
	private final Map<Integer, String> types = new HashMap<Integer, String>();

	/**
	 * Returns this so calls chain; a repeated id replaces its earlier type name.
	 */
	MapConfiguration signal(int dataId, String dataType) {
		types.put(dataId, dataType);
		return this;
	}

	@Override
	public String getDataType(int dataId) {
		// An unconfigured id throws rather than giving null.
		if (!types.containsKey(dataId)) {
			throw new IllegalArgumentException("signal " + dataId + " is not configured");
		}
		return types.get(dataId);
	}

	@Override
	public boolean isSignalConfigured(int dataId) {
		return types.containsKey(dataId);
	}

	@Override
	public void printConfig() {
		System.out.println(types);
	}

	@Override
	public String getUnit(int dataId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SignalInfo getSignalInformation(int dataId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<Integer, SignalInfo> getConfiguredSignals() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getMaximumSignalPayloadSize() {
		throw new UnsupportedOperationException();
	}
}
