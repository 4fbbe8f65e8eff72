/*
 * Pairs an account id with one latitude and longitude reading.
 */
package com.obvifen.model;

/**
 * 上传的位置.
 */
public class LocationModel {
    public String accountId;
    public double latitude;
    public double longitude;
}
