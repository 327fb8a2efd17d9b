/*
 * Plain holder of one favourites row, with fields that match the columns CustomNavigationDBHelper
 * creates. It has no logic, and the icon path, description, source type, create time and local
 * flag can be set but have no getter here.
 */
package com.mellario.browser.navigation;

/**
 * One row of the custom navigation (favourites) table. Type 1 marks an item the user added,
 * type 2 the trailing add-button entry that is never stored.
 */
public class CustomNavigationItem {

	/**
	 * Source id and create time are long to match their INTEGER columns, which SQLite can fill
	 * with 64-bit values.
	 */
	private long sourceId;

	private String sourceUrl;

	private String sourceTitle;

	private String sourceIconUrl;

	private String iconLocalPath;

	private String sourceDescription;

	private int sourceType;

	private int type;

	private long createTime;

	/**
	 * Kept as an int rather than a boolean because its column is INTEGER.
	 */
	private int isLocal;

	public long getSourceId() {
		return sourceId;
	}

	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public String getSourceTitle() {
		return sourceTitle;
	}

	public void setSourceTitle(String sourceTitle) {
		this.sourceTitle = sourceTitle;
	}

	public String getSourceIconUrl() {
		return sourceIconUrl;
	}

	public void setSourceIconUrl(String sourceIconUrl) {
		this.sourceIconUrl = sourceIconUrl;
	}

	public void setIconLocalPath(String iconLocalPath) {
		this.iconLocalPath = iconLocalPath;
	}

	public void setSourceDescription(String sourceDescription) {
		this.sourceDescription = sourceDescription;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setIsLocal(int isLocal) {
		this.isLocal = isLocal;
	}
}
