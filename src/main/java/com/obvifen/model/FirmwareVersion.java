package com.obvifen.model;

/**
 * 固件版本. appPath is relative to BasicService.URL.
 */
public class FirmwareVersion {
    public String versionDisplay;
    public String appPath;
}
