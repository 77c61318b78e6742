/*
 * Wraps one UMeng ShareAction bound to an Activity. Content is attached through the constructor or
 * the setShare methods; then showShare opens the library's share board with a fixed platform list,
 * or shareClick sends straight to one platform. Because the same ShareAction is reused, content
 * set earlier stays attached for later shows and sends. Login runs in two steps: doOauthVerify
 * first, then, only when it yields a non-empty uid, getPlatformInfo, whose data goes to the
 * caller's UmLogin. generateScreenshot writes a PNG of the window to app-private storage.
 */
package com.android.apktouch.ui.popup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class UMengShare {
    /**
     * Holds the content, platform and callback used by every share call on this instance.
     */
    private ShareAction mController;
    private Activity mActivity;
    private String mTitle,mUrl;

    public UMengShare(Activity activity,UMWeb weblink){
        mActivity = activity;
        mController = new ShareAction(mActivity);
        // The web link attached here is what shareClick later sends.
        mController.withMedia(weblink);
    }

    /**
     * 自定义分享
     */
    public UMengShare(Activity activity){
        mActivity = activity;
        mController = new ShareAction(mActivity);
    }

    public void setShareText(String text){
        mController.withText(text);
    }
    public void setShareImage(File file){
        mController.withMedia(new UMImage(mActivity.getApplicationContext(),file));
    }
    public void setShareImage(String url){
        mController.withMedia(new UMImage(mActivity.getApplicationContext(), url));
    }
    /**
     * Uses the given activity's application context rather than mActivity's.
     */
    public void setShareImage(Activity activity,int resource){
        mController.withMedia(new UMImage(activity.getApplicationContext(),resource));
    }

    public void showShare(){

        // Sets which platforms the board lists, then opens it on mActivity.
        mController.setDisplayList(SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.WEIXIN_FAVORITE,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE,
                SHARE_MEDIA.SINA,
                SHARE_MEDIA.TENCENT,
                SHARE_MEDIA.DINGTALK,
                SHARE_MEDIA.EMAIL,
                SHARE_MEDIA.SMS)
                .open();
    }

    /**
     * The same file name is reused and overwritten on every call. The file is returned even when
     * the drawing cache is null, so it may then be stale or absent; a failed write returns null.
     */
    public File generateScreenshot(View view) {
        try {
            // Resolves to a fixed name in the app's private files directory.
            File file = mActivity.getFileStreamPath("screenshot_tmp.png");
            // Capturing the root view records the whole window, not just the passed view.
            view = view.getRootView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap bitmap = view.getDrawingCache();
            if (bitmap != null) {
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // PNG is lossless, so the quality value 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        // The stream is closed even if compress throws; the outer catch then
                        // returns null.
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void shareClick(SHARE_MEDIA shareTo){
        // Sets the target platform and replaces the callback on each call; only a successful
        // result shows a toast.
        mController.setPlatform(shareTo).setCallback(new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }
            @Override
            public void onResult(SHARE_MEDIA share_media) {
                Toast.makeText(mActivity, "分享成功", Toast.LENGTH_LONG).show();
            }
            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {

            }
        }).share();
    }
    /**
     * Receives the platform and the profile map from getPlatformInfo.
     */
    public interface UmLogin{
        void onCompletLogin(SHARE_MEDIA platform, Map<String, String> data);
    }
    public void login(SHARE_MEDIA shareTo,UmLogin umLogin){

        UMShareAPI.get(mActivity).doOauthVerify(mActivity, shareTo, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                Toast.makeText(mActivity.getApplicationContext(), "登录进行中，请稍候", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> data) {

                Toast.makeText(mActivity, "授权成功", Toast.LENGTH_SHORT).show();
                // The uid decides whether the second step runs; if it is missing or empty, a
                // failure toast is shown and umLogin is never called.
                String uid = data.get("uid");//用户标识
                if (!TextUtils.isEmpty(uid)) {
                    getUserInfo(share_media,umLogin);//获取用户信息
                } else {
                    Toast.makeText(mActivity, "授权失败...", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                Toast.makeText(mActivity, "失败：" + throwable.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
                Toast.makeText(mActivity, "取消了", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getUserInfo(SHARE_MEDIA share_media,UmLogin umLogin) {
        UMShareAPI.get(mActivity).getPlatformInfo(mActivity, share_media, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                // This is the only path that reaches umLogin; error and cancel only show toasts.
                umLogin.onCompletLogin(platform,data);
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                Toast.makeText(mActivity, "Authorize fail", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Toast.makeText(mActivity, "Authorize cancel", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
