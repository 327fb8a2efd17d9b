/*
 * Holds one row of the text-ad table, built from a database cursor or from explicit values and
 * exposed through plain getters and setters; AdvertisementManager sends lists of these to a
 * caller's handler with arg1 2.
 */
package com.mellario.browser.advertisement;

import android.database.Cursor;

public class AdvertisementTextRecord {
	private int blockid;
	private int rowid;
	private int adid;
	private int position;
	private String iconurl;
	private String color;
	private String content;
	private String adurl;
	private int show;
	/**
	 * Filled from the count column; AdvertisementManager's text inserts pass 0 as the count
	 * argument.
	 */
	private int count;

	/**
	 * Reads the cursor's current row, so the caller must have moved the cursor onto a row first;
	 * each column is found by name, so the query must include block_id, row_id, ad_id, position,
	 * icon_url, color, content, ad_url, show and count.
	 */
	public AdvertisementTextRecord(Cursor cursor) {
		blockid = cursor.getInt(cursor
				.getColumnIndex("block_id"));
		rowid = cursor.getInt(cursor
				.getColumnIndex("row_id"));
		adid = cursor.getInt(cursor
				.getColumnIndex("ad_id"));
		position = cursor.getInt(cursor
				.getColumnIndex("position"));
		iconurl = cursor.getString(cursor
				.getColumnIndex("icon_url"));
		color = cursor.getString(cursor
				.getColumnIndex("color"));
		content = cursor.getString(cursor
				.getColumnIndex("content"));
		adurl = cursor.getString(cursor
				.getColumnIndex("ad_url"));
		show = cursor.getInt(cursor
				.getColumnIndex("show"));
		count= cursor.getInt(cursor
				.getColumnIndex("count"));
	}

	/**
	 * Builds a record without a cursor; no field is validated.
	 */
	public AdvertisementTextRecord(int blockid,int rowid,int adid, int position, String iconurl, String color,
			String content, String adurl, int show,int count) {
		this.blockid = blockid;
		this.rowid = rowid;
		this.adid = adid;
		this.position = position;
		this.iconurl = iconurl;
		this.color = color;
		this.content = content;
		this.adurl = adurl;
		this.show = show;
		this.count = count;
	}

	public int getBlockid() {
		return blockid;
	}

	public void setBlockid(int blockid) {
		this.blockid = blockid;
	}
	
	public int getRowid() {
		return rowid;
	}

	public void setRowid(int rowid) {
		this.rowid = rowid;
	}

	public int getAdid() {
		return adid;
	}

	public void setAdid(int adid) {
		this.adid = adid;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getIconurl() {
		return iconurl;
	}

	public void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAdurl() {
		return adurl;
	}

	public void setAdurl(String adurl) {
		this.adurl = adurl;
	}

	public int getShow() {
		return show;
	}

	public void setShow(int show) {
		this.show = show;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
