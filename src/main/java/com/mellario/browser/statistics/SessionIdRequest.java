/*
 * Request body for fetching a session id. optype defaults to "sessionget". SessionIdUtils fills in
 * the tag, the encrypted terminal string and the enc flag before passing it to
 * RemoteService.invoke.
 */
package com.mellario.browser.statistics;

public class SessionIdRequest {

	private String tag;
	private String optype = "sessionget";
	private String info;
	private int enc;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getOptype() {
		return optype;
	}

	public void setOptype(String optype) {
		this.optype = optype;
	}

	public String getTerminfo() {
		return info;
	}

	public void setTerminfo(String terminfo) {
		this.info = terminfo;
	}

	public int getEnctype() {
		return enc;
	}

	public void setEnctype(int enctype) {
		this.enc = enctype;
	}
}
