/*
 * A message's id and end date; CacheUtils replaces stored messages by id and saves them
 * serialized, hence Serializable.
 */
package com.dratavel.edu;

import java.io.Serializable;

/**
 * A message from the school; endDate is dd-MM-yyyy.
 */
public class Notification implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String endDate;

	public String getId() {
		return id;
	}

	public String getEndDate() {
		return endDate;
	}
}
