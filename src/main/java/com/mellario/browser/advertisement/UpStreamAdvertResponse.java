package com.mellario.browser.advertisement;

import java.util.List;

/**
 * The ad server's reply, filled by Gson: the field names are the JSON keys. tag echoes the
 * request's tag; code is 200, 491 (session invalid) or 500; type 1 carries image ads and type 3
 * text ads; expire is the period in ms until the position may be asked again.
 */
public class UpStreamAdvertResponse {

	private String tag;
	private int code;
	private int type;
	private long expire;
	private List<AdvertisementInfoDO> advs;

	public String getTag() {
		return tag;
	}

	public int getCode() {
		return code;
	}

	public int getType() {
		return type;
	}

	public long getExpire() {
		return expire;
	}

	public List<AdvertisementInfoDO> getAdvs() {
		return advs;
	}
}
