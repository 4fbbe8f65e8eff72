/*
 * Describes one sleep-apnea period as strings, plus the record id it belongs to. The
 * three-argument constructor leaves ecgId at 0, so a caller that needs the record id must call
 * setEcgId afterwards. The setters only overwrite the fields, which are also public.
 */
package com.obvifen.model;

/**
 * 睡眠呼吸暂停事件 (one OSA period shown in the report). Built locally, never mapped by Gson.
 */
public class SleepBreath {
    public int ecgId;
    public String beginTime;
    public String endTime;
    public String duration;

    public SleepBreath() {
    }

    public SleepBreath(String beginTime, String endTime, String duration) {
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.duration = duration;
    }

    public void setEcgId(int ecgId) {
        this.ecgId = ecgId;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "SleepBreath{ecgId=" + ecgId + ", beginTime=" + beginTime + ", endTime=" + endTime
                + ", duration=" + duration + "}";
    }
}
