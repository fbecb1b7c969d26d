/*
 * Formats each line as the method name, a colon and the message, tagged with the class name, at
 * info, warn or error level. logExc adds the exception and its first maxFrames stack frames; with
 * maxFrames 4 and a ten-frame trace, four "at" lines are logged.
 */
package com.dratavel.lib.diag;

import android.util.Log;

/**
 * Writes to android.util.Log, tagged with the class name and the method given.
 */
public class Logger {
	private final String mTag;
	private final String mMethod;

	public Logger(String className, String method) {
		mTag = className;
		mMethod = method;
	}

	public void info(String msg) {
		Log.i(mTag, mMethod + ": " + msg);
	}

	public void warn(String msg) {
		Log.w(mTag, mMethod + ": " + msg);
	}

	public void error(String msg) {
		Log.e(mTag, mMethod + ": " + msg);
	}

	// Logs the exception with at most maxFrames of its stack trace
	public void logExc(String where, Exception e, int maxFrames) {
		StringBuilder sb = new StringBuilder(mMethod + "." + where + ": " + e);
		StackTraceElement[] st = e.getStackTrace();
		for (int i = 0; i < st.length && i < maxFrames; i++) {
			sb.append("\n  at ").append(st[i]);
		}
		Log.e(mTag, sb.toString());
	}
}
