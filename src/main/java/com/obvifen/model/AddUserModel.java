package com.obvifen.model;

import java.io.Serializable;

/**
 * 添加家人请求 (family bind request). Passed through an Intent, hence Serializable.
 */
public class AddUserModel implements Serializable {
    /** request record id */
    public String id;
    /** account that sent the request */
    public String accountId;
    public String targetAccountId;
    public String phone;
    public String fullName;
    public String imagepath;
    public String verificationInfo;
    /** 1 pending, 2 added, 3 refused, 4 cancelled */
    public String status;
}
