package com.obvifen.model;

import java.io.Serializable;

/**
 * 用户信息 (account profile). Mapped by plain Gson, so the JSON keys are the field names.
 * Boxed types stay null when absent, which keeps partial updates partial (Gson leaves nulls out).
 * limitUserNum and isPaceMaker are unboxed without a check by some callers, so the server must send them.
 * Passed through Intents, hence Serializable.
 */
public class UserModel implements Serializable {

    public Long id;
    public String phone;
    public String fullName;
    /** path relative to BasicService.URL */
    public String imagepath;
    /** 1 = male, 2 = female */
    public Integer gender;
    public String dateOfBirth;
    public String country;
    public String province;
    public String city;
    public String address;
    public Integer height;
    public Integer weight;
    public Boolean smoke;
    public Boolean drink;
    public Boolean isPaceMaker;
    /** display text when read, key when sent */
    public String sport;
    /** display text when read, keys when sent */
    public String allergy;
    public String emergencyContacts;
    public String emergencyContactsPhone;
    /** "yyyy-MM-dd HH:mm:ss"; decides VIP */
    public String expirationTime;
    public Integer limitUserNum;
    public String agentCode;
    public Hospital organization;
    public OrganizationUser organizationUser;
    /** outbound only */
    public String organizationId;
    /** outbound only */
    public String organizationUserId;

    /** 绑定的医生 */
    public static class OrganizationUser implements Serializable {
        public String id;
        public String firstName;
        public String lastName;
    }

    @Override
    public String toString() {
        return "UserModel{id=" + id + ", phone=" + phone + ", fullName=" + fullName
                + ", expirationTime=" + expirationTime + ", limitUserNum=" + limitUserNum + "}";
    }
}
