package com.mellario.browser.navigation;

/**
 * The parts of a "mopoext:{types}:{sourceId}:{sourceUrl}" link of the list page, as
 * UrlFilter.filterListPageItem splits them.
 */
public class ListPageUrlItem {

	/** ad, list or hotword */
	private String eventType;

	/** image or text */
	private String sourceType;

	/** top, bottom or mid */
	private String extType;

	private String sourceId;

	private String sourceUrl;

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getExtType() {
		return extType;
	}

	public void setExtType(String extType) {
		this.extType = extType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
}
