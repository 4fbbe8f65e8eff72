/*
 * Wraps one Android Location, or none, and answers Baidu's getters from it: position, accuracy,
 * bearing, speed, altitude and time come from that Location, while most other getters return fixed
 * values.
 */
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Baidu location SDK's BDLocation (not served by any registry): one fix taken
 * from an Android Location as it is (WGS84, not converted to Baidu's bd09ll), or an empty result
 * with TypeCriteriaException when the phone knows no location. Address fields stay null.
 */
public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private final int locType;
    private final Location location;

    BDLocation(int locType, Location location) {
        this.locType = locType;
        this.location = location;
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locType == TypeCriteriaException ? "no location known to the phone" : "last known location";
    }

    public String getTime() {
        long time = location != null ? location.getTime() : System.currentTimeMillis();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 4.9E-324;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 4.9E-324;
    }

    public float getRadius() {
        return location != null ? location.getAccuracy() : 0f;
    }

    public String getCountryCode() {
        return null;
    }

    public String getCountry() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getAddrStr() {
        return null;
    }

    public int getUserIndoorState() {
        return -1;
    }

    public float getDirection() {
        return location != null && location.hasBearing() ? location.getBearing() : -1f;
    }

    public String getLocationDescribe() {
        return null;
    }

    public List<Poi> getPoiList() {
        return new ArrayList<>();
    }

    /** km/h */
    public float getSpeed() {
        return location != null ? location.getSpeed() * 3.6f : 0f;
    }

    /**
     * Always 0 in this stub, whereas Baidu's SDK reports how many satellites a GPS fix used.
     */
    public int getSatelliteNumber() {
        return 0;
    }

    public double getAltitude() {
        return location != null ? location.getAltitude() : 0d;
    }

    public int getGpsAccuracyStatus() {
        return 0;
    }

    public boolean hasAltitude() {
        return location != null && location.hasAltitude();
    }

    public int getOperators() {
        return 0;
    }
}
