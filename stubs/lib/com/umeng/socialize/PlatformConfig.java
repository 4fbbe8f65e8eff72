package com.umeng.socialize;

/**
 * Stand-in for Umeng share's PlatformConfig (not served by any registry): the platform keys are
 * not needed, since no platform app is ever called.
 */
public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
