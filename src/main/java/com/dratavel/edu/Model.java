/*
 * Maps a model's name to a fixed slot in StartActivity.gModelJson and stores fetched JSON there,
 * through one shared instance. Slots follow the order of NAMES, so "json/defaults.json" is slot 0
 * and "calendar" slot 1. An unknown name is logged with its app code, and nothing is stored.
 */
package com.dratavel.edu;

import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;

/**
 * The models fetched from the server, each in its slot of StartActivity.gModelJson.
 */
public class Model {
	private static final String mClass = "Model";
	private static final String[] NAMES = { "json/defaults.json", "calendar" };
	private static final Model mInstance = new Model();

	public static Model getInstance() {
		return mInstance;
	}

	// The registration id sent with a registration
	public static String getRegCode() {
		return Data.getString("regcode");
	}

	// The model's slot in gModelJson, -1 if unknown
	public static int getModelIndex(String name) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public void loadDynamicModel(String json, String name, String appCode) {
		int idx = getModelIndex(name);
		if (idx < 0) {
			new Logger(mClass, "loadDynamicModel").error("[" + appCode + "] Unknown model >" + name + "<");
			return;
		}
		StartActivity.gModelJson[idx] = json;
	}
}
