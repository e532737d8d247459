package android.swedspot.sdp.configuration;

import android.swedspot.scs.SignalInfo;

import java.util.Map;

/**
 * An interface representing the SDP Node configuration.
 */
public interface Configuration {
  
  /**
	 * Prints the configuration
	 */
	void printConfig();
	
	/**
	 * Gets the unit of measure for the given Data Id
	 * 
	 * @param dataId The Data Id to check for unit of measure
	 * @return the string representation of the unit of measure
	 * @throws IllegalArgumentException If the dataId does not exist in the configuration
	 */
	String getUnit(final int dataId) throws IllegalArgumentException;
	
	/**
	 * Gets the data type for the given Data Id
	 * 
	 * @param dataId The Data Id to check for data type
	 * @return the string representation of the data type
	 * @throws IllegalArgumentException If the dataId does not exist in the configuration
	 */
	String getDataType(final int dataId) throws IllegalArgumentException;
	
	/**
	 * Checks if a given Data Id is a configured signal
	 * 
	 * @param dataId The Data Id to check for existance
	 * @return true if the Data id exists
	 */
	boolean isSignalConfigured(final int dataId);
	
	/**
	 * Gets the signal information for a given Data Id
	 * 
	 * @param dataId The Data Id to retrieve SignalInfo for
	 * @return the configuration for the given Data Id
	 */
	SignalInfo getSignalInformation(final int dataId);
	
	/**
	 * Gets all configured signals
	 * 
	 * @return The configuration for all configured Data Ids
	 */
	Map<Integer, SignalInfo> getConfiguredSignals();
	
	/**
	 * Gets the maximum signal payload size for all the configured signals
	 * 
	 * @return The maximum payload size
	 */
	long getMaximumSignalPayloadSize();
}
