package com.lien.ecg;

import com.google.gson.Gson;

/**
 * Stand-in for the Lien ECG library's trend record (see Ecg); the stand-in never makes one.
 */
public class TrendElement {

    /** Heart-rate histogram of a whole test. */
    public static class StrHRhist {
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
