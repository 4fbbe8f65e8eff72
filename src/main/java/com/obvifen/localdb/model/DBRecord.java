package com.obvifen.localdb.model;

/**
 * 补全数据记录 (one piece of a record's data, by ecgId and initOffset, and whether it was uploaded).
 */
public class DBRecord {
    public Long id;
    public long ecgId;
    public long initOffset;
    public boolean uploaded;
    public long userId;
}
