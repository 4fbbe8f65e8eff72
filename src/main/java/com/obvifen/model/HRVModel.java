/*
 * Holds one heart-rate-variability result as fourteen doubles, each read through a getter named
 * after its field, such as getrMSSD for rMSSD. The field names keep their mixed case because they
 * must match the JSON keys; if one is renamed, Gson leaves that value at 0.0. Nothing is computed
 * here: the values arrive ready-made and are only read.
 */
package com.obvifen.model;

/**
 * 心率变异性分析结果 (HRV). The getter names follow the field names; the values are formatted into
 * string resources. Filled by Gson (keys = field names).
 */
public class HRVModel {
    private double NN_RR;
    private double AVNN;
    private double SDNN;
    private double SDANN;
    private double SDNNIDX;
    private double rMSSD;
    private double pNN20;
    private double pNN50;
    private double TOT_PWR;
    private double ULF_PWR;
    private double VLF_PWR;
    private double LF_PWR;
    private double HF_PWR;
    private double LF_HF;

    public double getNN_RR() {
        return NN_RR;
    }

    public double getAVNN() {
        return AVNN;
    }

    public double getSDNN() {
        return SDNN;
    }

    public double getSDANN() {
        return SDANN;
    }

    public double getSDNNIDX() {
        return SDNNIDX;
    }

    public double getrMSSD() {
        return rMSSD;
    }

    public double getpNN20() {
        return pNN20;
    }

    public double getpNN50() {
        return pNN50;
    }

    public double getTOT_PWR() {
        return TOT_PWR;
    }

    public double getULF_PWR() {
        return ULF_PWR;
    }

    public double getVLF_PWR() {
        return VLF_PWR;
    }

    public double getLF_PWR() {
        return LF_PWR;
    }

    public double getHF_PWR() {
        return HF_PWR;
    }

    public double getLF_HF() {
        return LF_HF;
    }
}
