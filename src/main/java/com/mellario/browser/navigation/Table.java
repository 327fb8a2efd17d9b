package com.mellario.browser.navigation;

import java.util.Iterator;
import java.util.List;

/**
 * A table of the navigation page: its rows of links and the separator attribute of the table
 * element.
 */
public class Table {

	private String sep;

	private List<TableRow> rows;

	public void setSep(String sep) {
		this.sep = sep;
	}

	public List<TableRow> getRows() {
		return rows;
	}

	public void setRows(List<TableRow> rows) {
		this.rows = rows;
	}

	/**
	 * Removes the rows that have no valid link left, in place, and returns whether any row
	 * remains.
	 */
	public boolean validate() {
		if (rows == null) {
			return false;
		}
		Iterator<TableRow> it = rows.iterator();
		while (it.hasNext()) {
			if (!it.next().validate()) {
				it.remove();
			}
		}
		return rows.size() != 0;
	}
}
