package com.umeng.socialize.shareboard;

/**
 * Stand-in for Umeng share's ShareBoardConfig (not served by any registry): only the board title.
 */
public class ShareBoardConfig {

    private String titleText;

    public ShareBoardConfig setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public String getTitleText() {
        return titleText;
    }
}
