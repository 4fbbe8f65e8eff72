/*
 * Plain data holder for one cached event row, which EcgEventDao stores in ECG_EVENT with one
 * column per field in declaration order. id stays null until the first insert, when the DAO writes
 * back the row id SQLite assigned.
 */
package com.obvifen.localdb.model;

/**
 * 本地缓存的服务器事件 (a copy of one EcgRecordEvent, keyed by the record id).
 */
public class EcgEvent {
    public Long id;
    public long recordid;
    public int initoffset;
    public int termoffset;
    public int editflag;
    /**
     * eventtype is a Short rather than a primitive, so it can be null; the DAO then leaves the
     * EVENTTYPE column NULL and reads NULL back as null.
     */
    public Short eventtype;
    public int avgheartrate;
    public int channeltype;
    /**
     * comment and doctorid may also be null and map to nullable TEXT columns, while every other
     * non-key field maps to a NOT NULL column.
     */
    public String comment;
    public int count;
    public String doctorid;
    public int reservedbyte;
    public int stslope;
    public int value;

    public void setRecordid(long recordid) {
        this.recordid = recordid;
    }

    public int getInitoffset() {
        return initoffset;
    }

    public void setInitoffset(int initoffset) {
        this.initoffset = initoffset;
    }

    public int getTermoffset() {
        return termoffset;
    }

    public void setTermoffset(int termoffset) {
        this.termoffset = termoffset;
    }

    public void setEditflag(int editflag) {
        this.editflag = editflag;
    }

    public Short getEventtype() {
        return eventtype;
    }

    public void setEventtype(Short eventtype) {
        this.eventtype = eventtype;
    }

    public void setAvgheartrate(int avgheartrate) {
        this.avgheartrate = avgheartrate;
    }

    public void setChanneltype(int channeltype) {
        this.channeltype = channeltype;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDoctorid(String doctorid) {
        this.doctorid = doctorid;
    }

    public void setReservedbyte(int reservedbyte) {
        this.reservedbyte = reservedbyte;
    }

    public void setStslope(int stslope) {
        this.stslope = stslope;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
