package com.mellario.browser.navigation;

/**
 * A link shown as an icon (grid cell or image ad): the icon URL plus the text and address of a
 * text link.
 */
public class ImageLink extends TextLink {

	private String image;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * An image link is usable when it has an icon and an address. The text is optional.
	 */
	@Override
	public boolean validate() {
		return image != null && !image.equals("") && getHref() != null && !getHref().equals("");
	}
}
