package android.swedspot.scs;

import android.swedspot.scs.data.DataType;
import android.swedspot.scs.data.SCSData;
import android.swedspot.sdp.util.Tuple;

import java.util.List;

/**
 * Describes one signal: its name, unit, type and value range, and for discrete signals the allowed
 * values.
 */
public interface SignalInfo {
	/**
	 * Return the name of the signal.
	 * @return return the name of the signal.
	 */
	public String getName();

	/**
	 * Return the description of the signal.
	 * @return return the description of the signal.
	 */
	public String getDescription();

	/**
	 * Return the repetition rate for the signal.
	 */
	public long getRepetitionRate();
	
	/**
	 * Unit in which the signal value is expressed.
	 */
	public String getUnit();

	/**
	 * Returns what data type is used for the signal. 
	 * 
	 * @return
	 */
	public DataType getDataType();
	
	/**
	 * Return true if it is a discrete signal i.e. enum
	 */
	public boolean isDiscrete();
	
	/**
	 * Return the min value of the signal.
	 */
	public double getMinValue();

	/**
	 * Return the max value of the signal.
	 */
	public double getMaxValue();

	/**
	 * Step size between representable values of the signal.
	 */
	public double getResolution();
	
	/**
	 * Returns the allowed values of a discrete signal, each paired with a description.
	 */
	public List<Tuple<SCSData, String>> getAllowedDiscreteValues();

}
