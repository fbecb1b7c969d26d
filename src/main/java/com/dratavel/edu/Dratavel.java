/*
 * Reads the build flavour from the Data store and reloads the current app's selected tags from
 * their saved file. cleanOldTags reads StartActivity.gAppCode, so that must already be set. It
 * always leaves gT2SelectedTags holding a fresh list.
 */
package com.dratavel.edu;

import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The build's flavour and the selected tags of the current app.
 */
public class Dratavel {
	private static final String mClass = "Dratavel";

	public static String getFlavor() {
		return Data.getString("flavour");
	}

	public static boolean isLivedIn() {
		String flavour = getFlavor();
		// The null check keeps a missing flavour from throwing; a flavour such as "x_livedin"
		// gives true.
		return flavour != null && flavour.endsWith("livedin");
	}

	// Reloads gT2SelectedTags from tags.ser of the current app code, an empty list when none
	public static void cleanOldTags(boolean log, String where) {
		List<String> tags = Persist.loadSelected(StartActivity.gAppCode, "tags.ser");
		// An empty list rather than null lets callers size or iterate the tags without a check, as
		// the log line below does.
		StartActivity.gT2SelectedTags = tags != null ? tags : new ArrayList<String>();
		if (log)
			new Logger(mClass, "cleanOldTags").info(where + ": " + StartActivity.gT2SelectedTags.size() + " tags");
	}
}
