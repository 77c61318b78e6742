// Stand-in for the share service's board settings: the chooser's title (the cancel text has no place in Android's chooser).
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {

    private String mTitleText;

    public ShareBoardConfig setTitleText(String text) {
        mTitleText = text;
        return this;
    }

    public ShareBoardConfig setCancelButtonText(String text) {
        return this;
    }

    public String getTitleText() {
        return mTitleText;
    }
}
