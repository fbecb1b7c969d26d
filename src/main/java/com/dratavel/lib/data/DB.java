/*
 * Keeps every record in memory and rewrites the whole file on each commit, so loadDB must run
 * after open to pick up earlier records. Writing goes writeHeader, then one write per value, then
 * commit, which stores the pending record at the index of the same key or at the end and saves.
 * Reading goes existingKey to find an index, readHeader to select it, then readInt and readString
 * to take values in the order they were written. The public read and write methods are
 * synchronized on the instance; acquire and release take a separate ReentrantLock that those
 * methods do not use.
 */
package com.dratavel.lib.data;

import android.content.Context;

import com.dratavel.lib.diag.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A small record store kept in one file of the app's files directory. A record is a key, a type
 * and its values; writeHeader, write and commit add a record or replace the one with the same
 * key, and commit saves the file. readHeader positions on a record for readInt and readString.
 */
public class DB {
	private static final String mClass = "DB";

	/**
	 * values keeps each value's boxed type, which decides the tag save writes for it.
	 */
	private static class Record {
		String name;
		int type;
		boolean flag;
		List<Object> values = new ArrayList<Object>();
	}

	private final List<Record> mRecords = new ArrayList<Record>();
	private final ReentrantLock mLock = new ReentrantLock();
	private File mFile;
	/**
	 * mPending is the record being built between writeHeader and commit; mCurrent and mPos are the
	 * read cursor set by readHeader.
	 */
	private Record mPending;
	private Record mCurrent;
	private int mPos;

	public synchronized void open(Context context, String name) {
		mFile = new File(context.getFilesDir(), name + ".db");
	}

	// Reads the records from the file, replacing those in memory
	public synchronized void loadDB() {
		Logger diag = new Logger(mClass, "loadDB");
		mRecords.clear();
		if (mFile == null || !mFile.exists()) {
			return;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(mFile))) {
			// Layout matches save: a record count, then for each record its name, type, flag,
			// value count and tagged values; 'J', 'I', 'B' and 'S' are long, int, byte and
			// length-prefixed UTF-8 string, and anything else reads as null.
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				Record r = new Record();
				r.name = in.readUTF();
				r.type = in.readInt();
				r.flag = in.readBoolean();
				int nv = in.readInt();
				for (int j = 0; j < nv; j++) {
					char tag = in.readChar();
					if (tag == 'J') r.values.add(in.readLong());
					else if (tag == 'I') r.values.add(in.readInt());
					else if (tag == 'B') r.values.add(in.readByte());
					else if (tag == 'S') {
						// A byte count followed by raw bytes, rather than readUTF, so strings are
						// not held to writeUTF's 65535-byte limit.
						byte[] b = new byte[in.readInt()];
						in.readFully(b);
						r.values.add(new String(b, "UTF-8"));
					}
					else r.values.add(null);
				}
				mRecords.add(r);
			}
		} catch (Exception e) {
			// Records read before the error stay in memory, so the store can hold a partial set.
			diag.logExc("load " + mFile, e, 4);
		}
	}

	/**
	 * Overwrites the file from the start; it is called only from commit, under the instance lock.
	 */
	private void save() throws Exception {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(mFile))) {
			out.writeInt(mRecords.size());
			for (Record r : mRecords) {
				out.writeUTF(r.name);
				out.writeInt(r.type);
				out.writeBoolean(r.flag);
				out.writeInt(r.values.size());
				for (Object v : r.values) {
					// A null or any other type is written as 'N' and reads back as null.
					if (v instanceof Long) { out.writeChar('J'); out.writeLong((Long) v); }
					else if (v instanceof Integer) { out.writeChar('I'); out.writeInt((Integer) v); }
					else if (v instanceof Byte) { out.writeChar('B'); out.writeByte((Byte) v); }
					else if (v instanceof String) {
						byte[] b = ((String) v).getBytes("UTF-8");
						out.writeChar('S');
						out.writeInt(b.length);
						out.write(b);
					}
					else out.writeChar('N');
				}
			}
		}
	}

	public synchronized void printDB() {
		new Logger(mClass, "printDB").info(mFile + " holds " + mRecords.size() + " records");
	}

	public synchronized void close() {
		mRecords.clear();
		mFile = null;
		mCurrent = null;
	}

	/**
	 * Deletes name.db beside the open file, so it needs open first; without an open file only
	 * memory is cleared.
	 */
	public synchronized void deleteDB(String name) {
		if (mFile != null) {
			new File(mFile.getParentFile(), name + ".db").delete();
		}
		mRecords.clear();
		mCurrent = null;
	}

	// The record's id, or -1 when no record has this key
	public synchronized int existingKey(String name) {
		for (int i = 0; i < mRecords.size(); i++) {
			// The first match wins, and commit never adds a second record with the same key.
			if (mRecords.get(i).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public synchronized boolean readHeader(int id) {
		if (id < 0 || id >= mRecords.size()) {
			return false;
		}
		mCurrent = mRecords.get(id);
		// Resets the cursor so reads start at the record's first value.
		mPos = 0;
		return true;
	}

	private Object next() {
		// Past the last value, or before any readHeader, the read gives null and the cursor stays
		// put.
		return (mCurrent != null && mPos < mCurrent.values.size()) ? mCurrent.values.get(mPos++) : null;
	}

	public synchronized int readInt() {
		Object v = next();
		// A missing or non-number value gives -1; a stored long is narrowed by intValue, so values
		// beyond int range wrap.
		return v instanceof Number ? ((Number) v).intValue() : -1;
	}

	public synchronized String readString() {
		Object v = next();
		// Any value reads as its text, e.g. a stored int 42 gives "42"; a missing value gives
		// null.
		return v == null ? null : v.toString();
	}

	public void acquire() {
		mLock.lock();
	}

	public void release() {
		mLock.unlock();
	}

	public synchronized void writeHeader(String name, int type, boolean flag) {
		// Starts a fresh pending record and drops any earlier one not yet committed.
		mPending = new Record();
		mPending.name = name;
		mPending.type = type;
		mPending.flag = flag;
	}

	private boolean add(Object v) {
		if (mPending == null) {
			return false;
		}
		mPending.values.add(v);
		return true;
	}

	public synchronized boolean write(long v) {
		return add(v);
	}

	public synchronized boolean write(int v) {
		return add(v);
	}

	public synchronized boolean write(byte v) {
		return add(v);
	}

	public synchronized boolean write(String v) {
		return add(v);
	}

	// Stores the pending record and saves the file; the record's id, or -1 on failure
	public synchronized int commit() {
		// Without writeHeader or open, nothing is stored and -1 is returned.
		if (mPending == null || mFile == null) {
			return -1;
		}
		int id = existingKey(mPending.name);
		if (id == -1) {
			mRecords.add(mPending);
			id = mRecords.size() - 1;
		} else {
			// Replacing keeps the index, so an id found earlier still points at this key.
			mRecords.set(id, mPending);
		}
		// Cleared before saving, so even after a failed save the next record needs a new
		// writeHeader.
		mPending = null;
		try {
			save();
		} catch (Exception e) {
			new Logger(mClass, "commit").logExc("save " + mFile, e, 4);
			// -1 here means the record is in memory but the file was not updated.
			return -1;
		}
		return id;
	}
}
