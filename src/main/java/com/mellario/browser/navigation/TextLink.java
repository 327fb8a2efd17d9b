package com.mellario.browser.navigation;

/**
 * A link of the navigation page or of an ad block: the text shown and the address it opens.
 */
public class TextLink {

	private String text;

	private String href;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	/**
	 * A text link is usable when it has both a text to show and an address.
	 */
	public boolean validate() {
		return text != null && !text.equals("") && href != null && !href.equals("");
	}
}
