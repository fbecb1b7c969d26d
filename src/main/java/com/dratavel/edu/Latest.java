/*
 * Carries one app code from the messages reply; it has only a getter, so it is filled when Msgs is
 * read.
 */
package com.dratavel.edu;

/**
 * An app code that has new messages.
 */
public class Latest {
	private String appCode;

	public String getAppCode() {
		return appCode;
	}
}
