package com.mellario.browser.push;

/**
 * One push message as PushService parses it from the push server's reply (keys id, pushtype,
 * title, content, url, pushtime).
 */
public class PushItem {

	private String id;

	/** The "pushtype" key. */
	private String type;

	private String title;

	/** The "content" key; shown as the notification text. */
	private String description;

	private String url;

	/** The "pushtime" key. */
	private long fromDate;

	public PushItem() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFromDate(long fromDate) {
		this.fromDate = fromDate;
	}
}
