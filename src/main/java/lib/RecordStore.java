/*
 * Wraps one open MIDP record store, and each instance method forwards to it, letting
 * RecordStoreException pass through unchanged. Instances come only from openRecordStore, because
 * the constructor is private; deleteRecordStore works by name and needs no instance.
 */
package lib;

import javax.microedition.rms.RecordStoreException;

/** Wraps a MIDP record store. */
public final class RecordStore {

	private final javax.microedition.rms.RecordStore store;

	private RecordStore(final javax.microedition.rms.RecordStore store) {
		this.store = store;
	}

	public static RecordStore openRecordStore(final String name, final boolean create) throws RecordStoreException {
		return new RecordStore(javax.microedition.rms.RecordStore.openRecordStore(name, create));
	}

	public static void deleteRecordStore(final String name) throws RecordStoreException {
		javax.microedition.rms.RecordStore.deleteRecordStore(name);
	}

	public int getNumRecords() throws RecordStoreException {
		return store.getNumRecords();
	}

	/**
	 * MIDP record ids start at 1, and a record that holds no data may come back as null rather
	 * than an empty array.
	 */
	public byte[] getRecord(final int id) throws RecordStoreException {
		return store.getRecord(id);
	}

	public int addRecord(final byte[] data, final int offset, final int length) throws RecordStoreException {
		return store.addRecord(data, offset, length);
	}

	public void setRecord(final int id, final byte[] data, final int offset, final int length) throws RecordStoreException {
		store.setRecord(id, data, offset, length);
	}

	public void closeRecordStore() throws RecordStoreException {
		store.closeRecordStore();
	}
}
