package com.obvifen.model;

/**
 * 心贴信息 (sent to the patch-settings URL).
 */
public class FitpatchModel {
    public String name;
    public String mac;
    public String firmwareVersion;
    public String model;
    public String serialNumber;
    public byte highPassFilterValue;
    public byte powerFrequencyFilter;
}
