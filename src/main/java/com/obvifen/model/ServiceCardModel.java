package com.obvifen.model;

import java.io.Serializable;

/**
 * 服务卡. Passed through an Intent, hence Serializable. Times are epoch milliseconds.
 */
public class ServiceCardModel implements Serializable {
    public String authCode;
    /** "1".."5" */
    public String type;
    public long activateTime;
    public long expireTime;
    public Integer limitUserNum;
}
