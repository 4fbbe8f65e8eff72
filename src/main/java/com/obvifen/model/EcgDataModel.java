package com.obvifen.model;

/**
 * 心电测量记录 (ECG record on the server). Mapped by plain Gson, so the JSON keys are the field names.
 * Sorted newest first (id descending) and equal by id, for the merged report list.
 */
public class EcgDataModel implements Comparable<EcgDataModel> {

    public Integer id;
    /** 1 = real-time, 2 = quick, 3 = offline */
    public Short type;
    /** 1 = measuring, 2 = complete, 3/4 = reviewed, 11 = incomplete upload */
    public Short status;
    /** offline hours: 12/24/32 */
    public Integer offlineType;
    /** 1 = normal close, 2 = close of an unfinished record */
    public Integer closeType;
    /** "yyyy-MM-dd HH:mm:ss" */
    public String timebegin;
    public String timeend;
    public String timeuploadbegin;
    public String timeuploadend;

    public Integer dataversion;
    public Integer samplingrate;
    public Float resolution;
    public Integer channelcount;
    public String channelname;
    public String appversion;
    public Integer appostype;
    public String apposversion;
    public String apposnetwork;
    public String fpserialnumber;
    public String fpfirmwareversion;
    public String fpbluetoothname;
    public String fpmodel;
    public Integer fphighpassfiltervalue;
    public Integer fpnotchfilter;
    public String phoneModel;
    public String network;

    public Integer score;
    public String level;
    public String scoreDesc;
    public String conclusiony;
    public String monitordoctorid;
    public Integer avgheartrate;
    public Integer maxheartrate;
    public Integer minheartrate;
    public boolean vip;

    @Override
    public int compareTo(EcgDataModel other) {
        int a = id == null ? Integer.MIN_VALUE : id;
        int b = other.id == null ? Integer.MIN_VALUE : other.id;
        // 新的在前 (newest first)
        return Integer.compare(b, a);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EcgDataModel)) {
            return false;
        }
        EcgDataModel other = (EcgDataModel) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "EcgDataModel{id=" + id + ", type=" + type + ", status=" + status
                + ", offlineType=" + offlineType + ", closeType=" + closeType
                + ", timebegin=" + timebegin + ", timeend=" + timeend
                + ", timeuploadbegin=" + timeuploadbegin + ", timeuploadend=" + timeuploadend
                + ", fpserialnumber=" + fpserialnumber + ", fpmodel=" + fpmodel
                + ", score=" + score + ", level=" + level + ", vip=" + vip + "}";
    }
}
