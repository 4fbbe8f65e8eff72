package com.lien.ecg;

import com.google.gson.Gson;

/**
 * Stand-in for the Lien ECG library's statistic (see Ecg): mean, fastest and slowest heart rate
 * in beats per minute (0 when none was measured). Stored as JSON and read back with Gson, and
 * the backend answers in the same shape.
 */
public class StatisticElement {
    public StrListHR ListHR = new StrListHR();

    public static class StrListHR {
        public int nMeanHR, nMaxHR, nMinHR;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
