/*
 * Stored by EcgRecordDao as one ECG_RECORD row; isClose is written as 1 or 0, and id stays null
 * until the first insert fills it.
 */
package com.obvifen.localdb.model;

/**
 * 实时测量记录的补传进度：记录 id (ecgId)、已传到 OSS 的字节数 (position)、测量是否已结束 (isClose)。
 */
public class EcgRecord {
    public Long id;
    public String ecgId;
    public long position;
    public boolean isClose;

    public String getEcgId() {
        return ecgId;
    }

    public long getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "EcgRecord{id=" + id + ", ecgId=" + ecgId + ", position=" + position + ", isClose=" + isClose + "}";
    }
}
