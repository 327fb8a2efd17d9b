package com.mellario.browser.navigation;

import java.util.Iterator;
import java.util.List;

/**
 * A card of the navigation page. Its id is the name a "#name" link opens. The tables directly under
 * the card hold the grid icons; the groups hold titled tables.
 */
public class Card {

	private String id;

	private List<Table> tables;

	private List<Group> groups;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Table> getTables() {
		return tables;
	}

	public void setTables(List<Table> tables) {
		this.tables = tables;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

	/**
	 * Removes invalid tables and the groups whose table is invalid, in place, and returns whether
	 * any table or group remains.
	 */
	public boolean validate() {
		boolean valid = false;
		if (tables != null) {
			Iterator<Table> it = tables.iterator();
			while (it.hasNext()) {
				if (!it.next().validate()) {
					it.remove();
				}
			}
			valid = tables.size() != 0;
		}
		if (groups != null) {
			Iterator<Group> it = groups.iterator();
			while (it.hasNext()) {
				Table table = it.next().getTable();
				if (table == null || !table.validate()) {
					it.remove();
				}
			}
			valid = valid || groups.size() != 0;
		}
		return valid;
	}
}
