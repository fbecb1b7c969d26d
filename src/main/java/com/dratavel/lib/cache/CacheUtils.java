/*
 * Keeps the current notifications in one static list. updateOrCreateNotification replaces a
 * message by id or appends it. saveNotifications writes the whole list for an app code through
 * Persist. deleteNotifications empties the list and removes the file. hasCurrentDate tells whether
 * a message's end date has not yet passed.
 */
package com.dratavel.lib.cache;

import com.dratavel.edu.Notification;
import com.dratavel.lib.diag.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * The current notifications, kept in memory and saved per app code as "notifications.ser".
 */
public class CacheUtils {
	private static final String mClass = "CacheUtils";
	private static final String FILE = "notifications.ser";
	private static ArrayList<Notification> mNotifications = new ArrayList<Notification>();

	public static void initNotifications() {
		mNotifications = new ArrayList<Notification>();
	}

	// True for an end date (dd-MM-yyyy) of today or later
	public static boolean hasCurrentDate(String endDate) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			// Formatting and reparsing today drops the time of day, so an end date equal to today
			// compares equal, not before, and passes.
			Date today = sdf.parse(sdf.format(new Date()));
			return !sdf.parse(endDate).before(today);
		} catch (Exception e) {
			// A null or unparsable end date is logged and counted as past.
			new Logger(mClass, "hasCurrentDate").warn("Bad end date >" + endDate + "<");
			return false;
		}
	}

	public static void updateOrCreateNotification(Notification n) {
		for (int i = 0; i < mNotifications.size(); i++) {
			// Objects.equals lets two null ids match, so a message without an id replaces an
			// earlier one without an id.
			if (Objects.equals(mNotifications.get(i).getId(), n.getId())) {
				mNotifications.set(i, n);
				return;
			}
		}
		mNotifications.add(n);
	}

	public static boolean saveNotifications(String appCode, String where) {
		return Persist.save(appCode, FILE, mNotifications, where);
	}

	public static boolean deleteNotifications(String appCode, String where) {
		initNotifications();
		return Persist.delete(appCode, FILE);
	}
}
