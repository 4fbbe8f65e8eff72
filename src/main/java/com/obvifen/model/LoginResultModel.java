package com.obvifen.model;

/**
 * 登录结果. expired is in seconds.
 */
public class LoginResultModel {
    public long accountId;
    public long expired;
    public int limitUserNum;
    public int code;
    public String token;
}
