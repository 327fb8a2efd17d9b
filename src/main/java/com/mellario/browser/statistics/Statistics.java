/*
 * Holds one batch of statistics records together with the values sent alongside it, each field
 * behind a plain getter and setter.
 */
package com.mellario.browser.statistics;

import java.util.List;

public class Statistics {
    /**
     * Kept apart from recordList, so nothing makes this match the list's size; whoever fills the
     * batch must set both.
     */
    private int recordCount;
    private List<StatisticsRecord> recordList;
    private String tag;
    private String optype = "satistics";
    private String sessionid;

    public int getRecordCount()
    {
        return recordCount;
    }

    public void setRecordCount(final int recordCount)
    {
        this.recordCount = recordCount;
    }

    public List<StatisticsRecord> getRecordList()
    {
        return recordList;
    }

    public void setRecordList(final List<StatisticsRecord> recordList)
    {
        this.recordList = recordList;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(final String tag)
    {
        this.tag = tag;
    }

    public String getOptype()
    {
        return optype;
    }

    public void setOptype(final String optype)
    {
        this.optype = optype;
    }

    public String getSessionid()
    {
        return sessionid;
    }

    public void setSessionid(final String sessionid)
    {
        this.sessionid = sessionid;
    }

}
