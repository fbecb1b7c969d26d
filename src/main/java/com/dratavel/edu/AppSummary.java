/*
 * Holds one app's code, name, tag prefix and web server as plain mutable fields.
 * StartActivity.setApp makes an instance the current app, indexes it by its code in gApps and logs
 * it through toString. getAppPrefix later reads its prefix.
 */
package com.dratavel.edu;

/**
 * An app the user can use: its code, name, tag prefix and web server.
 */
public class AppSummary {
	private String appCode;
	private String appName;
	private String prefix;
	private String webServer;

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getWebServer() {
		return webServer;
	}

	public void setWebServer(String webServer) {
		this.webServer = webServer;
	}

	@Override
	public String toString() {
		return "AppSummary [appCode=" + appCode + ", appName=" + appName + ", prefix=" + prefix
				+ ", webServer=" + webServer + "]";
	}
}
