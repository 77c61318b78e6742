/*
 * Hosts a DownloadFragment in a single pane and, on creation, starts a download from the first of
 * these the intent carries: an "extra_url" link, an "extra_package_name", or a serialized App in
 * "extra_data". Package lookups go through CacheManager under REQUEST_ID_APP and come back in
 * onCacheSuccess, where requestInfo.mObject tells the two cases apart. A download id there means a
 * URL download has already started and only needs its name, icon and package filled in. Null means
 * the download is started from the looked-up app.
 */
package com.android.apktouch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.model.AppListWrapper;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.apktouch.R;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.cache.OnCacheListener;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.ui.fragment.DownloadFragment;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.util.GlobalUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends BaseSinglePaneActivity implements OnCacheListener {

    private final int REQUEST_ID_APP = 1;

    /**
     * Set from "extra_exit_to_main"; when true, leaving by back opens MainActivity.
     */
    private boolean mExitToMain;

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.title_bar);
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, DownloadActivity.class);
        context.startActivity(intent);
    }

    public static void launchFromFloatView(Context context) {
        Intent intent = new Intent(context, DownloadActivity.class);
        // Needed because the context here may not be an activity, and starting an activity from a
        // non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setTitleBarTitle(getString(R.string.download_title));
        getActivityHelper().setTitleBarBackButton();
        getActivityHelper().setFloatViewHomeButton();
        mExitToMain = getIntent().getBooleanExtra("extra_exit_to_main", false);
        String data = getIntent().getStringExtra("extra_url");
        if (StringUtil.isNotEmpty(data)) {
            Uri uri = Uri.parse(data);
            final String path = uri.getPath();
            // Example: the path "/highdownload/com.example.app/x.apk" gives markerIndex 1,
            // prefixIndex 14 (13 being the length of "highdownload/"), postfixIndex 29 and the
            // package name "com.example.app".
            final int markerIndex = path.indexOf("highdownload/");
            final int prefixIndex = markerIndex + 13;
            final int postfixIndex = path.indexOf("/", prefixIndex);
            // The markerIndex test is needed because a missing marker still gives prefixIndex 12;
            // postfixIndex must also lie after the prefix, so a path with nothing or no slash
            // after the marker is skipped.
            if (markerIndex != -1 && postfixIndex > prefixIndex) {
                final String packageName = path.substring(prefixIndex, postfixIndex);
                // The URL does not give the name, icon or version, so they are passed as null with
                // size -1 and filled in after the lookup.
                Helper.downloadFile(this, 0, data, packageName, null,
                        -1, null, null, new Helper.OnDownloadFileListener() {
                            @Override
                            public void onDownload(long downloadId, int code) {
                                // Only a result code of 0 with a non-negative id starts the
                                // lookup; the id rides along in mObject so onCacheSuccess updates
                                // that download instead of starting another.
                                if (code == 0 && downloadId >= 0) {
                                    List<String> packageNameList = new ArrayList<String>();
                                    packageNameList.add(packageName);
                                    RequestInfo requestInfo = ApiRequest.getAppListByPackageRequest(packageNameList, null);
                                    requestInfo.mObject = downloadId;
                                    CacheManager.getInstance(DownloadActivity.this).register(REQUEST_ID_APP,
                                            requestInfo,
                                            DownloadActivity.this);
                                }
                            }
                        });
            }
        } else {
            String packageName = getIntent().getStringExtra("extra_package_name");
            if (StringUtil.isNotEmpty(packageName)) {
                List<String> packageNameList = new ArrayList<String>();
                packageNameList.add(packageName);
                // mObject stays null here, so onCacheSuccess starts the download itself.
                RequestInfo requestInfo = ApiRequest.getAppListByPackageRequest(packageNameList, null);
                CacheManager.getInstance(this).register(REQUEST_ID_APP, requestInfo, this);
            } else {
                App app = (App) getIntent().getSerializableExtra("extra_data");
                if (app != null) {
                    Helper.downloadFile(this, 0, app.mDownloadUrl,
                            app.mPackageName, app.mName, app.mSize, app.mIconUrl, app.mVersionName, null);
                }
            }
        }
    }

    @Override
    protected Fragment onCreatePane() {
        return new DownloadFragment();
    }

    @Override
    public void onBackPressed() {
        if (mExitToMain) {
            // Started before super.onBackPressed finishes this screen.
            GlobalUtil.startActivity(this, MainActivity.class);
        }
        super.onBackPressed();
    }

    @Override
    public void onCacheSuccess(int id, RequestInfo requestInfo, Object data) {
        if (id == REQUEST_ID_APP) {
            // The cached data is cast to the response text; only the first app of a non-empty list
            // is used, and a null or empty result does nothing.
            AppListWrapper content = ApiResponse.getAppList((String) data);
            if (content != null && content.mAppList != null && content.mAppList.isEmpty() == false) {
                App app = content.mAppList.get(0);
                Long downloadId = (Long) requestInfo.mObject;
                if (downloadId == null) {
                    Helper.downloadFile(DownloadActivity.this, 0,
                            app.mDownloadUrl, app.mPackageName, app.mName, app.mSize,
                            app.mIconUrl, app.mVersionName, null);
                } else {
                    DownloadManager.getInstance(this).updateDownloadInfo(downloadId,
                            app.mName, app.mIconUrl, app.mPackageName);
                }
            }
        }
    }

    @Override
    public void onCacheFailed(int id, RequestInfo requestInfo, CacheException exception) {

    }
}
