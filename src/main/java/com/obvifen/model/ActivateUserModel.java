/*
 * Plain holder with five public String fields and no behaviour.
 */
package com.obvifen.model;

/**
 * 服务卡激活的用户.
 */
public class ActivateUserModel {
    public String fullName;
    public String phone;
    public String activeTime;
    public String remark;
    public String imagepath;
}
