/*
 * A site's name, app code, tag prefix and id, read-only once made. Persist.saveSite writes it
 * whole by Java serialization, so changing its fields changes which saved files can be read back.
 */
package com.dratavel.edu;

import java.io.Serializable;

/**
 * The site a registration belongs to, saved as site.ser.
 */
public class Type5Site implements Serializable {
	private static final long serialVersionUID = 1L;
	private String siteName;
	private String appCode;
	private String appPrefix;
	private int siteId;

	public String getSiteName() {
		return siteName;
	}

	public String getAppCode() {
		return appCode;
	}

	public String getAppPrefix() {
		return appPrefix;
	}

	public int getSiteId() {
		return siteId;
	}
}
