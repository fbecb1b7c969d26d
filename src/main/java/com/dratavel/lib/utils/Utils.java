/*
 * Static holder for one Context; getContext returns null until setContext has run, and each later
 * call replaces it.
 */
package com.dratavel.lib.utils;

import android.content.Context;

/**
 * Holds the application context, set by StartActivity at start.
 */
public class Utils {
	private static Context mContext;

	public static void setContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}
}
