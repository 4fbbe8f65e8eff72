/*
 * Carries one family member's latitude and longitude as doubles, and toString shows both values.
 */
package com.obvifen.model;

/**
 * 家人的位置.
 */
public class FamilyLoactionModel {
    public double latitude;
    public double longitude;

    @Override
    public String toString() {
        return "FamilyLoactionModel{latitude=" + latitude + ", longitude=" + longitude + "}";
    }
}
