package com.obvifen.model;

/**
 * App 信息. share = {content, url, icon}.
 */
public class AppInfoModel {
    public String storeUrl;
    public String[] share;
}
