/*
 * Holds one row of either text links or image links, and filters out invalid entries through
 * validate.
 */
package com.mellario.browser.navigation;

import java.util.Iterator;
import java.util.List;

public class TableRow {

	private List<TextLink> txtLinks;
	private List<ImageLink> imgLinks;

	public List<TextLink> getTxtLinks() {
		return txtLinks;
	}

	public void setTxtLinks(List<TextLink> txtLinks) {
		this.txtLinks = txtLinks;
	}

	public List<ImageLink> getImgLinks() {
		return imgLinks;
	}

	public void setImgLinks(List<ImageLink> imgLinks) {
		this.imgLinks = imgLinks;
	}

	/**
	 * Text links take priority: image links are checked only when the text list is null or empty.
	 * Invalid links are removed from the list in place. It returns false when no list has entries
	 * or when every link fails validation.
	 */
	public boolean validate() {
		if (txtLinks != null && txtLinks.size() != 0) {
			Iterator<TextLink> it = txtLinks.iterator();
			while (it.hasNext()) {
				TextLink link = it.next();
				if (!link.validate()) {
					it.remove();
				}
			}
			if (txtLinks.size() == 0) {
				return false;
			}
		} else if (imgLinks != null && imgLinks.size() != 0) {
			Iterator<ImageLink> it = imgLinks.iterator();
			while (it.hasNext()) {
				ImageLink link = it.next();
				if (!link.validate()) {
					it.remove();
				}
			}
			if (imgLinks.size() == 0) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

}
