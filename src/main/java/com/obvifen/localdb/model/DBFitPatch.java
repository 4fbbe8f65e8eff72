/*
 * Plain data holder for one bound patch, with public fields and a partial set of getters and
 * setters; DaoSession registers DBFitPatchDao for this class. id is a nullable Long, so it can
 * stay null until the row is first stored, while the numeric device settings are primitives that
 * default to 0 on a new object.
 */
package com.obvifen.localdb.model;

/**
 * 已绑定的心贴 (bound patch), keyed by its own id and found by its address (deviceAdress).
 */
public class DBFitPatch {
    public Long id;
    public String deviceName;
    public String deviceAdress;
    public String serialNumber;
    public String model;
    public String firmwareVersion;
    public int ecgType;
    public int ecgResolution;
    public int ecgSampeRate;
    /**
     * ecgFilterStrength is a byte, so it can only hold -128 to 127; setEcgFilterStrength takes a
     * byte as well, which means an int argument must be cast by the caller.
     */
    public byte ecgFilterStrength;
    public int ecgPACEState;
    public long usedTime;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAdress() {
        return deviceAdress;
    }

    public void setDeviceAdress(String deviceAdress) {
        this.deviceAdress = deviceAdress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * model, ecgType and usedTime have setters but no getters, and ecgPACEState has a getter but
     * no setter; because every field is public, callers can still read or write any of them
     * directly.
     */
    public void setModel(String model) {
        this.model = model;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setEcgType(int ecgType) {
        this.ecgType = ecgType;
    }

    public int getEcgResolution() {
        return ecgResolution;
    }

    public void setEcgResolution(int ecgResolution) {
        this.ecgResolution = ecgResolution;
    }

    public int getEcgSampeRate() {
        return ecgSampeRate;
    }

    public void setEcgSampeRate(int ecgSampeRate) {
        this.ecgSampeRate = ecgSampeRate;
    }

    public byte getEcgFilterStrength() {
        return ecgFilterStrength;
    }

    public void setEcgFilterStrength(byte ecgFilterStrength) {
        this.ecgFilterStrength = ecgFilterStrength;
    }

    public int getEcgPACEState() {
        return ecgPACEState;
    }

    public void setUsedTime(long usedTime) {
        this.usedTime = usedTime;
    }

    /**
     * Builds the string by concatenation over every field, so a null String field prints as null.
     */
    @Override
    public String toString() {
        return "DBFitPatch{id=" + id + ", deviceName=" + deviceName + ", deviceAdress=" + deviceAdress
                + ", serialNumber=" + serialNumber + ", model=" + model + ", firmwareVersion=" + firmwareVersion
                + ", ecgType=" + ecgType + ", ecgResolution=" + ecgResolution + ", ecgSampeRate=" + ecgSampeRate
                + ", ecgFilterStrength=" + ecgFilterStrength + ", ecgPACEState=" + ecgPACEState
                + ", usedTime=" + usedTime + "}";
    }
}
