package com.umeng.socialize.media;

/**
 * Stand-in for Umeng share's UMWeb (not served by any registry): a web page to share; nothing is
 * sent anywhere, so its parts are not kept.
 */
public class UMWeb {

    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setThumb(UMImage thumb) {
    }

    public void setDescription(String description) {
    }
}
