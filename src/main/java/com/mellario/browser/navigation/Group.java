package com.mellario.browser.navigation;

/**
 * A titled group of a card (group or groupx element) holding one table of links.
 */
public class Group {

	private String title;

	private String index;

	private Table table;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}
}
