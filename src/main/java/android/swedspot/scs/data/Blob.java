package android.swedspot.scs.data;

/**
 * This class is a Binary Large OBject.
 * This object does not have a special implementation.
 * Instantiate it at your own caution.
 *
 */
public class Blob extends AbstractSCSData {

	/**
	 * Bytes are stored as given, with no length or format check.
	 */
	public Blob(byte[] value) {
		super(DataType.BLOB, value);
	}

}
