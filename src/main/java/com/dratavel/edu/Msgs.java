/*
 * Holds the messages reply's fields as Gson fills them, with getters only. isSendEnabled returns
 * the raw string, and appCodesWithNewMsgs lists Latest entries. A field absent from the reply
 * stays null, or false for licenseEnabled.
 */
package com.dratavel.edu;

import java.util.List;

/**
 * The messages reply, read by Gson.
 */
public class Msgs {
	private List<Notification> msgs;
	private String phoneId;
	private String apiServer;
	private String sendEnabled;
	private List<Latest> appCodesWithNewMsgs;
	private boolean licenseEnabled;

	public List<Notification> getMsgs() {
		return msgs;
	}

	public String getPhoneId() {
		return phoneId;
	}

	public String getApiServer() {
		return apiServer;
	}

	public String isSendEnabled() {
		return sendEnabled;
	}

	public List<Latest> getAppCodesWithNewMsgs() {
		return appCodesWithNewMsgs;
	}

	public boolean isLicenseEnabled() {
		return licenseEnabled;
	}
}
