package com.obvifen.model;

/**
 * 注册请求 (sent to the register URL).
 */
public class RegisterModel {
    public String phone;
    public String verifyCode;
    public String password;
    public String code;
    public boolean locked;
}
