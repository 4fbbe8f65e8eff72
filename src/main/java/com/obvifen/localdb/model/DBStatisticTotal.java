/*
 * Plain data holder for one statistics row per user and record, with public fields and mostly
 * setters; DaoSession registers DBStatisticTotalDao for this class. id is a nullable Long, while
 * userId, recordId, startTime and totalTime are primitives that default to 0.
 */
package com.obvifen.localdb.model;

/**
 * 本地统计报表 (a record's statistics, kept for the local report).
 */
public class DBStatisticTotal {
    public Long id;
    public long userId;
    public long recordId;
    public long startTime;
    public long totalTime;
    public int workModel;
    /**
     * The three String fields are the only ones with getters, and each may be null.
     */
    public String totalStatistic;
    public String reportContent;
    public String abnormal;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setWorkModel(int workModel) {
        this.workModel = workModel;
    }

    public String getTotalStatistic() {
        return totalStatistic;
    }

    public void setTotalStatistic(String totalStatistic) {
        this.totalStatistic = totalStatistic;
    }

    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public String getAbnormal() {
        return abnormal;
    }

    public void setAbnormal(String abnormal) {
        this.abnormal = abnormal;
    }

    /**
     * Lists only id and the numeric fields; totalStatistic, reportContent and abnormal are left
     * out of the string.
     */
    @Override
    public String toString() {
        return "DBStatisticTotal{id=" + id + ", userId=" + userId + ", recordId=" + recordId + ", startTime="
                + startTime + ", totalTime=" + totalTime + ", workModel=" + workModel + "}";
    }
}
