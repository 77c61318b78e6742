// Stand-in for the share service's ShareAction: hands the text and link to Android's ACTION_SEND chooser.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

public class ShareAction {

    private final Activity mActivity;
    private UMWeb mWeb;
    private UMImage mImage;
    private String mText;
    private SHARE_MEDIA mPlatform;
    private SHARE_MEDIA[] mDisplayList;
    private UMShareListener mCallback;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        mWeb = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        mImage = image;
        return this;
    }

    public ShareAction withText(String text) {
        mText = text;
        return this;
    }

    /** The platforms a share board would offer (Android's chooser offers the installed apps). */
    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        mDisplayList = list;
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
        open(null);
    }

    /** Opens the chooser with the board's title. */
    public void open(ShareBoardConfig config) {
        send(config != null ? config.getTitleText() : null);
    }

    /** Shares to the set platform: through the chooser as well. */
    public void share() {
        send(null);
    }

    private void send(String chooserTitle) {
        if (mCallback != null) {
            mCallback.onStart(mPlatform);
        }
        StringBuilder text = new StringBuilder();
        String subject = null;
        if (mText != null) {
            text.append(mText);
        }
        if (mWeb != null) {
            subject = mWeb.getTitle();
            if (subject != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(subject);
            }
            if (mWeb.toUrl() != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(mWeb.toUrl());
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (subject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        try {
            mActivity.startActivity(Intent.createChooser(send, chooserTitle));
            if (mCallback != null) {
                mCallback.onResult(mPlatform);
            }
        } catch (ActivityNotFoundException e) {
            if (mCallback != null) {
                mCallback.onError(mPlatform, e);
            }
        }
    }
}
