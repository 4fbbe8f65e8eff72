package com.obvifen.model;

/**
 * 服务器心律失常事件 (one event of a record, from the server's event list). Filled by Gson
 * (keys = field names) and copied into the local EcgEvent table, whose setters take these types.
 */
public class EcgRecordEvent {
    private int initoffset;
    private int termoffset;
    private int editflag;
    /** 1..34, index + 1 into R.array.heart_abnormal */
    private short eventtype;
    private int avgheartrate;
    private int channeltype;
    private String comment;
    private int count;
    private String doctorid;
    private int reservedbyte;
    private int stslope;
    private int value;

    public int getInitoffset() {
        return initoffset;
    }

    public int getTermoffset() {
        return termoffset;
    }

    public int getEditflag() {
        return editflag;
    }

    public short getEventtype() {
        return eventtype;
    }

    public int getAvgheartrate() {
        return avgheartrate;
    }

    public int getChanneltype() {
        return channeltype;
    }

    public String getComment() {
        return comment;
    }

    public int getCount() {
        return count;
    }

    public String getDoctorid() {
        return doctorid;
    }

    public int getReservedbyte() {
        return reservedbyte;
    }

    public int getStslope() {
        return stslope;
    }

    public int getValue() {
        return value;
    }
}
