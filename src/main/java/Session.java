import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stand-in for the outside launcher service's session: its sign-in service is not rebuilt, so
 * nobody is signed in; only the record helpers that SaveRecordThread calls do real work.
 */
final class Session
	 {

	/**
	 * Stores the UTF-8 bytes of value at the record id.
	 */
	static void writeString(RecordStore store, int id, String value) throws Exception {
		// A null value throws before anything is written.
		writeBytes(store, id, value.getBytes("UTF-8"));
	}

	/**
	 * Sets the record when the id exists and adds it otherwise.
	 */
	static void writeBytes(RecordStore store, int id, byte[] data) throws RecordStoreException {
		// setRecord throws for an id the store does not hold. addRecord then takes the store's
		// next id, which matches id only while ids are written in order: on an empty store, id 1
		// is added as 1.
		try {
			store.setRecord(id, data, 0, data.length);
		} catch (InvalidRecordIDException e) {
			store.addRecord(data, 0, data.length);
		}
	}

	/**
	 * Name, id and token of the signed-in user; null, since nobody signs in here.
	 */
	static String[] getUserInfo() {
		// Callers must handle null.
		return null;
	}
}
