// Stand-in for the MIDP API of a device: javax.microedition.rms.RecordStoreException.
package javax.microedition.rms;

public class RecordStoreException extends Exception {

	public RecordStoreException(String message) {
		super(message);
	}
}
