/*
 * Saves and loads Java-serialized objects in files named appCode_name inside the app's files
 * directory. It uses the context held by Utils, which must be set first. save is the shared writer
 * and reports failure by logging and returning false. loadSelected returns null both when the file
 * is absent and when it can't be read, so callers cannot tell the two apart.
 */
package com.dratavel.lib.cache;

import com.dratavel.edu.Type5Site;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serialized files per app code in the app's files directory, e.g. "b-dublin-edu_tags.ser".
 */
public class Persist {
	private static final String mClass = "Persist";

	private static File file(String appCode, String name) {
		return new File(Utils.getContext().getFilesDir(), appCode + "_" + name);
	}

	static boolean save(String appCode, String name, Serializable obj, String where) {
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file(appCode, name)))) {
			os.writeObject(obj);
			return true;
		} catch (Exception e) {
			new Logger(mClass, "save").logExc(where, e, 4);
			return false;
		}
	}

	public static boolean saveSelected(String appCode, String name, List<String> tags, String where) {
		// Copying into an ArrayList means a serializable list is written whatever List type the
		// caller holds.
		return save(appCode, name, new ArrayList<String>(tags), where);
	}

	// The saved list, or null when there is none
	@SuppressWarnings("unchecked")
	public static List<String> loadSelected(String appCode, String name) {
		File f = file(appCode, name);
		if (!f.exists()) {
			return null;
		}
		try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(f))) {
			// The cast is unchecked, so a file holding another list type passes here and fails
			// only where an element is used.
			return (List<String>) is.readObject();
		} catch (Exception e) {
			new Logger(mClass, "loadSelected").logExc(name, e, 4);
			return null;
		}
	}

	public static boolean saveSite(String appCode, String name, Type5Site site) {
		return save(appCode, name, site, "saveSite");
	}

	public static boolean delete(String appCode, String name) {
		// Returns false when the file does not exist or can't be removed.
		return file(appCode, name).delete();
	}
}
