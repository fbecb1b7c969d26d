/*
 * Holds document bytes in memory under appCode + "/" + name, through one shared instance. A later
 * save under the same key replaces the earlier bytes.
 */
package com.dratavel.lib.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Documents kept in memory per app code and file name.
 */
public class MoCache {
	private static final MoCache mInstance = new MoCache();
	private final Map<String, byte[]> mCache = new HashMap<String, byte[]>();

	public static MoCache getInstance() {
		return mInstance;
	}

	public synchronized void saveToCache(String appCode, byte[] data, String name) {
		mCache.put(appCode + "/" + name, data);
	}
}
