/*
 * Holds one statistics event and converts it to and from a database row with the columns
 * event_type, source_type, source_data, source_count and event_time.
 */
package com.mellario.browser.statistics;

import android.content.ContentValues;
import android.database.Cursor;

public class StatisticsRecord {
    protected int eventType = -1;
    protected int sourceType = -1;
    protected String sourceData = null;
    protected int sourceCount = 0;
    protected long eventTime = 0;

    /**
     * Stamps the event with the current wall-clock time.
     */
    public StatisticsRecord(int eventType, int sourceType, String sourceData,
            int sourceCount) {
        this.eventType = eventType;
        this.sourceType = sourceType;
        this.sourceData = sourceData;
        this.sourceCount = sourceCount;
        this.eventTime = System.currentTimeMillis();
    }

    /**
     * The cursor must be positioned on a row. A null cursor leaves the defaults (types -1, null
     * data, count 0, time 0); StatisticsManager does this and then fills the fields with setters.
     */
    public StatisticsRecord(Cursor cursor) {
        if (cursor != null) {
            this.eventType = cursor.getInt(cursor
                    .getColumnIndex("event_type"));
            this.sourceType = cursor.getInt(cursor
                    .getColumnIndex("source_type"));
            this.sourceData = cursor.getString(cursor
                    .getColumnIndex("source_data"));
            this.sourceCount = cursor.getInt(cursor
                    .getColumnIndex("source_count"));
            this.eventTime = cursor.getLong(cursor
                    .getColumnIndex("event_time"));
        }
    }

    /**
     * Uses the same column names the cursor constructor reads, so a stored record reads back with
     * equal field values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("event_type",
                this.eventType);
        values.put("source_type",
                this.sourceType);
        values.put("source_data",
                this.sourceData);
        values.put("source_count",
                this.sourceCount);
        values.put("event_time",
                this.eventTime);
        return values;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceData() {
        return sourceData;
    }

    public void setSourceData(String sourceData) {
        this.sourceData = sourceData;
    }

    public int getSourceCount() {
        return sourceCount;
    }

    public void setSourceCount(int sourceCount) {
        this.sourceCount = sourceCount;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }
}
