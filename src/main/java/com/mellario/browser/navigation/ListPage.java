/*
 * Holds one list page's id, version, content and remote and local URLs in mutable fields with
 * getters and setters. One constructor sets only id and version; the other also sets content.
 */
package com.mellario.browser.navigation;

/**
 * @description :列表页面
 */

public class ListPage {
	private String pageId;
	private String pageVersion;
	private String pagecontent;
	private String pageUrl;
	private String pageLocalUrl;
	/**
	 * Key names exposed as constants; nothing in this class reads them.
	 */
	public static final String LISTPAGE_URL = "listpage_url";
	public static final String LISTPAGE_LAST_UPDATE_TIME = "listpage_last_update_time";


	/**
	 * Content and both URLs stay null until their setters are called.
	 */
	public ListPage(String pageId, String pageVersion) {
		super();
		this.pageId = pageId;
		this.pageVersion = pageVersion;

	}

	public ListPage(String pageId, String pageVersion, String pageContent) {
		super();
		this.pageId = pageId;
		this.pageVersion = pageVersion;
		this.pagecontent = pageContent;

	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getPageVersion() {
		return pageVersion;
	}

	public void setPageVersion(String pageVersion) {
		this.pageVersion = pageVersion;
	}

	public String getPageLocalUrl() {
		return pageLocalUrl;
	}

	public void setPageLocalUrl(String pageLocalUrl) {
		this.pageLocalUrl = pageLocalUrl;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getPagecontent() {
		return pagecontent;
	}

	public void setPagecontent(String pagecontent) {
		this.pagecontent = pagecontent;
	}

}
