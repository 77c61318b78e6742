// Stand-in for the share service's ShareAction: hands the text and link to Android's ACTION_SEND chooser.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

public class ShareAction {

    private final Activity mActivity;
    private UMWeb mWeb;
    private String mText;
    private SHARE_MEDIA mPlatform;
    private UMShareListener mCallback;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        mWeb = web;
        return this;
    }

    /** The image is not sent: the chooser gets text. */
    public ShareAction withMedia(UMImage image) {
        return this;
    }

    public ShareAction withText(String text) {
        mText = text;
        return this;
    }

    /** The platforms a share board would offer (Android's chooser offers the installed apps). */
    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        mCallback = callback;
        return this;
    }

    /** Opens the chooser. */
    public void open() {
        send(null);
    }

    /** Opens the chooser with the board's title. */
    public void open(ShareBoardConfig config) {
        send(config.getTitleText());
    }

    /** Shares to the set platform: through the chooser as well. */
    public void share() {
        send(null);
    }

    /** The text, then the link's title and URL, one a line. */
    private void send(String chooserTitle) {
        if (mCallback != null) {
            mCallback.onStart(mPlatform);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        String text = mText != null ? mText : "";
        if (mWeb != null) {
            text += (text.isEmpty() ? "" : "\n") + mWeb.getTitle() + "\n" + mWeb.toUrl();
            send.putExtra(Intent.EXTRA_SUBJECT, mWeb.getTitle());
        }
        send.putExtra(Intent.EXTRA_TEXT, text);
        mActivity.startActivity(Intent.createChooser(send, chooserTitle));
        if (mCallback != null) {
            mCallback.onResult(mPlatform);
        }
    }
}
