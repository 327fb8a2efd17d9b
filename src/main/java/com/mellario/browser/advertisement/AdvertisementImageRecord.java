/*
 * Holds one row of the image ad table as plain fields with getters and setters. It is built either
 * from a Cursor positioned on a row, as AdvertisementDatabase does for each query result, or from
 * explicit values.
 */
package com.mellario.browser.advertisement;

import android.database.Cursor;

public class AdvertisementImageRecord {
	/**
	 * Taken from the AUTOINCREMENT row_id, so a larger value means a later insert.
	 */
	private int rowid;
	private int blockid;
	private int adid;
	private int position;
	private String imageurl;
	private String content;
	private String adurl;
	private int show;
	private int count;
	
	/**
	 * Reads the cursor's current row by column name. getColumnIndex gives -1 for a column the
	 * query did not select, so the cursor must include every column read here. Nothing here moves
	 * the cursor.
	 */
	public AdvertisementImageRecord(Cursor cursor) {
		blockid = cursor.getInt(cursor.getColumnIndex(AdvertisementDBUtils.IMAGE_BLOCKID));
		rowid = cursor.getInt(cursor.getColumnIndex(AdvertisementDBUtils.IMAGE_ROWID));
		adid = cursor.getInt(cursor.getColumnIndex(AdvertisementDBUtils.IMAGE_ADID));
		
		position = cursor.getInt(cursor.getColumnIndex(AdvertisementDBUtils.IMAGE_POSITION));
		imageurl = cursor.getString(cursor.getColumnIndex(AdvertisementDBUtils.IMAGE_IMAGE_URL));
		content = cursor.getString(cursor.getColumnIndex(AdvertisementDBUtils.IMAGE_CONTENT));
		adurl = cursor.getString(cursor.getColumnIndex(AdvertisementDBUtils.IMAGE_AD_URL));
		show = cursor.getInt(cursor.getColumnIndex(AdvertisementDBUtils.IMAGE_SHOW));
		count = cursor.getInt(cursor.getColumnIndex(AdvertisementDBUtils.IMAGE_COUNT));
	}
	
	/**
	 * blockid and content are not parameters, so they keep their defaults of 0 and null until
	 * their setters are called.
	 */
	public AdvertisementImageRecord(int rowid, int adid, int position,
			String imageurl, String adurl, int show, int count) {
		this.rowid = rowid;
		this.adid = adid;
		this.position = position;
		this.imageurl = imageurl;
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
	public String getImageurl() {
		return imageurl;
	}
	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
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
