/*
 * Holds the version text and download URL that UpdateManager.checkUpdateInfo compares and
 * downloads; both default to an empty string rather than null.
 */
package com.pritemex;

/**
 * 服务端提供的软件版本: 版本号和下载地址
 */
public class ApplicationVersion {
	private String version = "";
	private String url = "";

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
