package com.mellario.browser.advertisement;

/**
 * One ad of the ad server's reply, filled by Gson: the field names are the JSON keys of an entry
 * in "advs". For a text ad image is its icon and color its text colour.
 */
public class AdvertisementInfoDO {

	private long id;
	private String image;
	private String color;
	private String text;
	private String href;

	public long getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getColor() {
		return color;
	}

	public String getText() {
		return text;
	}

	public String getHref() {
		return href;
	}
}
