package com.obvifen.model;

/**
 * 医生 (doctor of an organization), from the doctor list.
 */
public class Doctor {
    public String organizationUserId;
    public String organizationUserName;
}
