package com.lien.ecg;

/**
 * Stand-in for the Lien ECG library's result listener (see Ecg). The stand-in calls onDetectQRS,
 * onDetectEventBegin/End and onGetTotalStatistic; it makes no trends, interval statistics or
 * histograms.
 */
public interface DetectHandler {
    void onDetectQRS(QrsInfo qrsInfo);
    void onDetectEventBegin(EventInfo eventInfo);
    void onDetectEventEnd(EventInfo eventInfo);
    void onGetTrend(TrendElement trendElement);
    void onGetIntervalStatistic(StatisticElement statisticElement);
    void onGetTotalStatistic(StatisticElement statisticElement);
    void onGetTotalHRHist(TrendElement.StrHRhist strHRhist);
}
