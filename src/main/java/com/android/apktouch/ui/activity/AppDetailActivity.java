/*
 * Hosts the detail screen for a single app and lets the user share that app through the Umeng
 * share board. The static launch overloads pack an id, a title, a view type and optional version,
 * URL, date and size strings into an Intent. onCreatePane supplies AppDetailMainFragment as the
 * screen's pane. Whoever loads the data must call setAppDetail before sharing can do anything.
 * Both share paths read mAppDetail, build a web share with a title and a thumbnail, and report the
 * outcome to shareListener. onActivityResult forwards each result to UMShareAPI so the share SDK
 * can finish.
 */
package com.android.apktouch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.AppDetail;
import android.liqucn.util.DeviceUtil;
import android.liqucn.util.StringUtil;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.apktouch.R;
import com.android.apktouch.ui.fragment.AppDetailMainFragment;
import com.android.apktouch.util.StatusBarUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

public class AppDetailActivity extends BaseSingleActivity {

    /**
     * Intent key for the view type; the launch overloads that take no view type pass
     * VIEW_TYPE_APP.
     */
    public static final String EXTRA_VIEW_TYPE = "extra_view_type";
    public static final int VIEW_TYPE_APP = 1;
    public static final int VIEW_TYPE_ZHUTI = 2;

    /**
     * Null until setAppDetail is called; while it is null, both share paths return without opening
     * the share board.
     */
    private AppDetail mAppDetail;

    /** 分享按钮的点击监听 */
    private View.OnClickListener mShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAppDetail == null){
                return;
            }
            String url = mAppDetail.mShareUrl;
            if (StringUtil.isEmpty(url)){
                // Used only when the detail carries no share URL, so the share always has a link
                // to point at.
                url = "http://www.appmarket.example";
            }
            UMWeb web = new UMWeb(url);
            // With no summary the title is just the formatted share_choose_content string; with
            // summary "S" it becomes "S", a newline, then that same string. Both versions format
            // with mName and mShareUrl, not with the fallback url chosen above.
            if (StringUtil.isEmpty(mAppDetail.mSummary)){
                web.setTitle(getString(R.string.share_choose_content,mAppDetail.mName,mAppDetail.mShareUrl));
            }else {
                web.setTitle(mAppDetail.mSummary+"\n"+getString(R.string.share_choose_content,mAppDetail.mName,mAppDetail.mShareUrl));
            }

            String thumbUrl;
            // The thumbnail is the first screenshot when the list has at least one entry; with a
            // null or empty list it falls back to the icon URL.
            if (mAppDetail.mScreenshotList != null && mAppDetail.mScreenshotList.size() > 0){
                thumbUrl = mAppDetail.mScreenshotList.get(0);
            }else {
                thumbUrl = mAppDetail.mIconUrl;
            }
            UMImage thumb = new UMImage(AppDetailActivity.this,thumbUrl);//网络图片
            thumb.compressStyle = UMImage.CompressStyle.SCALE;
            web.setThumb(thumb);

            // Sets the English title and cancel text shown on the share board.
            ShareBoardConfig config = new ShareBoardConfig();
            config.setTitleText("Choose a platform to share");
            config.setCancelButtonText("Cancel");
            // Only the two platforms in setDisplayList appear on the board, and each start,
            // success, error or cancel goes to shareListener.
            new ShareAction(AppDetailActivity.this)
                    .withMedia(web)
                    .setDisplayList(SHARE_MEDIA.FACEBOOK, SHARE_MEDIA.TWITTER)
                    .setCallback(shareListener)
                    .open(config);
        }
    };

    /**
     * Convenience overload that always opens the app view type.
     */
    public static void launch(Context context, long id, String title) {
        launch(context,id,title,VIEW_TYPE_APP);
    }

    public static void launch(Context context, long id, String title, String verioncode, String versionname,
                              String downloadurl, String date, String sizeText) {
        launch(context,id,title,verioncode,versionname,downloadurl,date,sizeText,VIEW_TYPE_APP);
    }

    /**
     * Also sets extra_show_go_home to true, so every launch through this method asks for the
     * go-home button.
     */
    public static void launch(Context context, long id, String title ,int viewType) {
        Intent intent = new Intent(context, AppDetailActivity.class);
        intent.putExtra("extra_id", id);
        intent.putExtra("extra_title", title);
        intent.putExtra(EXTRA_VIEW_TYPE,viewType);
        intent.putExtra("extra_show_go_home",true);
        context.startActivity(intent);
    }

    /**
     * The strings go under fixed keys: the date under "extra_data", the size text under
     * "extra_file", and the version name under "versionname", which has no extra_ prefix. Readers
     * of these extras must use exactly these keys.
     */
    public static void launch(Context context, long id, String title, String verioncode, String versionname, String downloadurl, String date, String sizeText,int viewType) {
        Intent intent = new Intent(context, AppDetailActivity.class);
        intent.putExtra("extra_id", id);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_version_code", verioncode);
        intent.putExtra("versionname", versionname);
        intent.putExtra("extra_url", downloadurl);
        intent.putExtra("extra_data", date);
        intent.putExtra("extra_file", sizeText);

        intent.putExtra(EXTRA_VIEW_TYPE, viewType);
        intent.putExtra("extra_show_go_home",true);
        context.startActivity(intent);
    }

    /** 友盟分享的监听 */
    private UMShareListener shareListener = new UMShareListener() {
        // Nothing is shown when a share starts; only the three outcomes below produce a toast.
        @Override
        public void onStart(SHARE_MEDIA shareMedia) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(AppDetailActivity.this, "成功了", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The throwable's message is appended to the text; a null message is concatenated as
            // the text "null".
            Toast.makeText(AppDetailActivity.this, "失败" + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(AppDetailActivity.this, "取消了", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Builds and opens the same share as mShareClickListener, for callers that trigger sharing
     * directly rather than through a click.
     */
    public void onShareClick(){
        if (mAppDetail == null){
            return;
        }
        String url = mAppDetail.mShareUrl;
        if (StringUtil.isEmpty(url)){
            url = "http://www.appmarket.example";
        }
        UMWeb web = new UMWeb(url);
        if (StringUtil.isEmpty(mAppDetail.mSummary)){
            web.setTitle(getString(R.string.share_choose_content,mAppDetail.mName,mAppDetail.mShareUrl));
        }else {
            web.setTitle(mAppDetail.mSummary+"\n"+getString(R.string.share_choose_content,mAppDetail.mName,mAppDetail.mShareUrl));
        }

        String thumbUrl;
        if (mAppDetail.mScreenshotList != null && mAppDetail.mScreenshotList.size() > 0){
            thumbUrl = mAppDetail.mScreenshotList.get(0);
        }else {
            thumbUrl = mAppDetail.mIconUrl;
        }
        UMImage thumb = new UMImage(this,thumbUrl);//网络图片
        thumb.compressStyle = UMImage.CompressStyle.SCALE;
        web.setThumb(thumb);

        ShareBoardConfig config = new ShareBoardConfig();
        config.setTitleText("Choose a platform to share");
        config.setCancelButtonText("Cancel");
        new ShareAction(this)
                .withMedia(web)
                .setDisplayList(SHARE_MEDIA.FACEBOOK, SHARE_MEDIA.TWITTER)
                .setCallback(shareListener)
                .open(config);
    }

    @Override
    protected int getStatusBarColor() {
        // A transparent status bar color lets the detail content show through the status bar area.
        return getResources().getColor(R.color.transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flag changes and the light status bar setup run only on API 23 and above;
        // older versions keep the base class setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            //取消设置透明状态栏,使 ContentView 内容不再覆盖状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // A different mode number is passed for MIUI, for Flyme and for all other devices,
            // based on the DeviceUtil checks.
            if (DeviceUtil.isMIUI()){
                StatusBarUtil.StatusBarLightMode(this,1);
            }else if (DeviceUtil.isFlyme()){
                StatusBarUtil.StatusBarLightMode(this,2);
            }else {
                StatusBarUtil.StatusBarLightMode(this, 3);
            }
        }

        // Runs after the window flags are set, so the views are built on the final window
        // configuration.
        setupViews();
    }

    @Override
    protected Fragment onCreatePane() {
        // Returns a new fragment with no arguments on each call.
        return new AppDetailMainFragment();
    }

    public void setAppDetail(AppDetail appDetail) {
        mAppDetail = appDetail;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes each activity result to the share SDK so it can deliver its callbacks to
        // shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
