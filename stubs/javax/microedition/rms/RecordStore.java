// Stand-in for the MIDP API of a device: javax.microedition.rms.RecordStore. Each store is a file
// in the emulator activity's private storage (getFilesDir()), rewritten on every change, so a
// restarted MIDlet reads its records again. Record ids are 1, 2, ... in the order added.
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.pelbelix.MIDletBridge;

/**
 * Unlike MIDP, which returns the already open store for a name, each open here builds a new
 * instance from the file, so two opens keep separate record lists.
 */
public class RecordStore {

	private final File file;
	private final List<byte[]> records = new ArrayList<byte[]>();

	private RecordStore(File file) {
		this.file = file;
	}

	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
			throws RecordStoreException {
		RecordStore store = new RecordStore(new File(MIDletBridge.activity.getFilesDir(), "rms-"
				+ recordStoreName.replace('/', '_')));
		if (!store.file.exists()) {
			if (!createIfNecessary)
				throw new RecordStoreException("no record store " + recordStoreName);
			store.save();
		}
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(store.file));
			try {
				for (int n = in.readInt(); n > 0; n--) {
					byte[] record = new byte[in.readInt()];
					in.readFully(record);
					store.records.add(record);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
		return store;
	}

	private void save() throws RecordStoreException {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeInt(records.size());
				for (byte[] record : records) {
					out.writeInt(record.length);
					out.write(record);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}

	public int getNumRecords() {
		return records.size();
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		records.add(Arrays.copyOfRange(data, offset, offset + numBytes));
		save();
		return records.size();
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
		records.set(recordId - 1, Arrays.copyOfRange(newData, offset, offset + numBytes));
		save();
	}

	public int getRecord(int recordId, byte[] buffer, int offset) {
		// A bad id throws IndexOutOfBoundsException here, not MIDP's InvalidRecordIDException.
		byte[] record = records.get(recordId - 1);
		System.arraycopy(record, 0, buffer, offset, record.length);
		return record.length;
	}

	public void closeRecordStore() {
	}
}
