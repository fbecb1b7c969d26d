/*
 * Keeps one shared DB object and an optional Properties table behind static methods. open creates
 * the DB on first use, then opens, prints and loads it; close closes it but keeps the object for
 * reuse. Reads look a key up in the DB and use the properties only when the key is absent there.
 * Writes run acquire, header, value, commit and release in that order.
 */
package com.dratavel.lib.data;

import android.content.Context;

import com.dratavel.lib.diag.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Data {

	private static boolean mIsOpened;
	private static DB mDB;
	private static Properties mProperties;
	private static String mClass = "Data";
	private static boolean mLoaded;
	private final static String NODBMSG = "No opened DB";
	private final static String mTrue = "true";
	public final static String SYS_FONTID = "fontid";
	public final static String SYS_DELETEDB = "deletedb";

	/**
	 * Only logs a warning when open has never run, since the delete goes through the shared DB
	 * object.
	 */
	static public void deleteDB(String mDBName){
		Logger diag = new Logger(mClass, "delete");
		
		if (mDB != null){
			mDB.deleteDB(mDBName);
			diag.info("Delete >" + mDBName + "<");
		}else{
			diag.warn("No DB is  open");
		}
		
	}
	
	public static void open(Context context, String name) {
		// Opens or creates a local data  store
		Logger diag = new Logger(mClass, "open");
		
		if (mDB == null) {
			mDB = new DB();
		}
		diag.info("Opening DB >" + name + "<");
		mDB.open(context, name);
		
		mDB.printDB();
		mDB.loadDB();
		mIsOpened = true;
	}

	public static boolean isOpen() {
		return mIsOpened;
	}

	public static void close() {
		if (mDB != null) {
			mDB.close();
		}
		mIsOpened = false;
		mLoaded = false;
	}

	// Reads an integer from the DB, falling back to the loaded properties
	public static int getInt(String name) {
		Logger diag = new Logger(mClass, "getInt()");
		int value = -1;

		if (name == null) {
			diag.error("Key is null");

			return value;
		}

		if (mDB != null) {
			int recordId = mDB.existingKey(name);
			if (recordId != -1) {
				if (mDB.readHeader(recordId)) {
					value = mDB.readInt();
				}

			} else {
				if (mProperties != null) {
					String property = mProperties.getProperty(name);
					if (property != null) {
						value = Integer.parseInt(property);
					}
				}
			}
		}
		return value;
	}

	// Reads a string from the DB, falling back to the loaded properties
	public static String getString(String name) {
		Logger diag = new Logger(mClass, "getString");
		String value = null;
		// An empty or null key returns null without logging; a missing DB logs an error and
		// returns null.
		if (name == null || name.length() == 0) {
			return value;
		}

		if (mDB != null) {
			int recordId = mDB.existingKey(name);
			if (recordId != -1) {
				if (mDB.readHeader(recordId)) {
					value = mDB.readString();
				}
			} else {
				if (mProperties != null) {
					value = mProperties.getProperty(name);
				}
			}
		} else {
			diag.error(NODBMSG);
		}
		return value;
	}
	
	/**
	 * These instance methods use the same static DB and dereference it without a check, so open
	 * must have run first.
	 */
	public int commit(){
		return mDB.commit();
	}
	
	public boolean write (long value){
		return mDB.write(value);
	}
	
	public boolean write (int value){
		return mDB.write(value);
	}
	
	public boolean write (byte value){
		return mDB.write(value);
	}
	
	public boolean write (String str){
		return mDB.write(str);
	}
	
	// Writes a string value under the given key
	public static boolean writeString(String name, String value) {
		Logger diag = new Logger(mClass, "writeString");

		if (name == null || name.length() == 0) {
			return false;
		}

		if (mDB != null) {
			mDB.acquire();
			mDB.writeHeader(name, 1, false);
			mDB.write(value);
			mDB.commit();
			mDB.release();
		} else {
			diag.error(NODBMSG);
			return false;
		}
		return true;
	}

	// Writes an integer value under the given key
	public static boolean writeInt(String name, int value) {
		if (mDB != null) {
			mDB.acquire();
			mDB.writeHeader(name, 1, false);
			mDB.write(value);
			mDB.commit();
			mDB.release();
		} else {
			return false;
		}
		return true;
	}

	// Writes a string value under the given key with the given header type
	public static boolean writeString(String name, int type, String value) {

		if (mDB != null) {
			mDB.acquire();
			mDB.writeHeader(name, type, false);
			mDB.write(value);
			mDB.commit();
			mDB.release();
		} else {
			return false;
		}
		return true;
	}

	public static Properties getProperties() {
		return mProperties;
	}

	/**
	 * Entries from each stream are added to the same table, so a later stream overrides earlier
	 * values for the same key.
	 */
	public static void setProperties(InputStream is) throws IOException {
		if (mProperties == null) {
			mProperties = new Properties();
		}
		mProperties.loadFromXML(is);
	}

}
