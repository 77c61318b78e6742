/*
 * Shows two pager pages of updates, one for apps with a pending update and one for apps whose
 * updates are ignored, and keeps them in step with broadcasts and the local ignore table. The
 * lists live in static fields of Helper, and setData always rebuilds both page fragments from
 * them, so a refresh first stores new lists there and then calls setData. A refresh runs in
 * stages: refreshData builds update parameters off the main thread and registers the update-list
 * request, the reply is split by the ignore table and published, requestPatchList then asks for
 * patches for installed apps, and the patch reply or failure ends in setData. Broadcasts received
 * from onCreate to onDestroy move apps between the lists through background database tasks, or
 * chain an uninstall into a download. Tab titles, the host activity's title count and an
 * update-count broadcast follow each change.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqu.market.model.App;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.model.UpdateIgnore;
import android.liqu.market.util.ApkUtil;
import android.liqucn.adapter.BaseFragmentPagerAdapter;
import android.liqucn.market.view.DetailPagerTitleStrip;
import android.liqucn.util.LQLog;
import android.liqucn.util.NetworkUtil;
import android.liqucn.util.StringUtil;
import android.liqucn.util.codec.MD5;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.R;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.cache.OnCacheListener;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.service.AutoUpdateService;
import com.android.apktouch.ui.activity.UpdateFastActivity;
import com.android.apktouch.ui.dialog.LoadingDialog;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.ui.util.UIConstants;
import com.android.apktouch.util.GlobalUtil;
import com.android.apktouch.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理功课-管理更新界面
 */
@SuppressLint("InflateParams")
public class NewUpdateFastFragment extends BaseFragment {
    /**
     * 请求id-获取Patch列表
     */
    private static final int REQUEST_ID_PATCH_LIST = 1;
    public static Map<String, Integer> positions = new HashMap<String, Integer>();
    public static Map<String, String> appclass = new HashMap<String, String>();
    private DetailPagerTitleStrip pagerTitle;

    /**
     * 内容根视图
     */
    private LinearLayout mContentRootView;
    //tab1,2
    private TextView tab1, tab2;
    /**
     * More列表项
     */
    protected List<IItem> mList;
    /**
     * 更新列表
     */
    private List<IItem> mUpdateList;
    /**
     * 忽略列表
     */
    private List<IItem> mIgnoreList;

    /**
     * Keyed by package name. It is replaced from the database in refreshData's background step and
     * from Helper.ignoreMap in setData, and edited on the main thread by the two ignore tasks.
     */
    private Map<String, IgnoreUpdate> mIgnoreMap;
    /**
     * 待下载应用 Map
     */
    private ConcurrentHashMap<String, App> mPendingDownloadMap;
    /**
     * Both page fragments are created anew on every setData call, so these fields always point at
     * the pages of the latest adapter.
     */
    private NewManageUpdateListFragment mUpdateListFragment;
    private NewManageUpdateListFragment mIgnoreListFragment;
    private ViewPager mViewPager;
    private DatabaseHelper mDatabaseHelper;

    /**
     * destroyItem has an empty body, so nothing is done when the pager releases a page and the
     * base adapter's own handling is not run.
     */
    private static class PagerAdapter extends BaseFragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm, fragments);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
    }

    /**
     * Registers a single receiver for seven local actions; it is registered in onCreate and
     * removed in onDestroy, so it spans the whole fragment life, not only the view's.
     */
    private void registerIntentReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("liqu.intent.action.SIGNATURES_DOWNLOAD");
        intentFilter.addAction("liqu.intent.action.APK_PACKAGE_UNINSTALLED");
        intentFilter.addAction("liqu.intent.action.UPDATE_IGNORE_ADD");
        intentFilter.addAction("liqu.intent.action.UPDATE_IGNORE_REMOVE");
        intentFilter.addAction("liqu.intent.action.AUTO_UPDATE");
        intentFilter.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
        intentFilter.addAction("liqu.intent.action.APK_INSTALLING");
        LQLog.logD("广播已注册");
        getLocalBroadcastManager().registerReceiver(mReceiver, intentFilter);
    }

    private void unregisterIntentReceivers() {
        getLocalBroadcastManager().unregisterReceiver(mReceiver);
    }

    /**
     * Dispatches on the action string; an action with no matching branch does nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LQLog.logD("广播已接收" + intent.getAction());
            // The app is parked under its package name and an uninstall is started; its download
            // begins only when the matching APK_PACKAGE_UNINSTALLED broadcast arrives.
            if (intent.getAction().equals("liqu.intent.action.SIGNATURES_DOWNLOAD")) {
                String packageName = intent.getStringExtra("extra_package_name");
                App app = (App) intent.getSerializableExtra("extra_data");
                // Without a package name or app payload the branch stops before any uninstall is
                // started.
                if (StringUtil.isEmpty(packageName) || app == null) {
                    return;
                }
                mPendingDownloadMap.put(packageName, app);
                GlobalUtil.startUninstallActivity(context, packageName);
            } else if (intent.getAction().equals("liqu.intent.action.APK_PACKAGE_UNINSTALLED")) {
                String packageName = intent.getStringExtra("extra_package_name");
                if (StringUtil.isEmpty(packageName)) {
                    return;
                }
                // An uninstall not started through the signature-download branch has no entry here
                // and is ignored; an entry starts its download once.
                final App app = mPendingDownloadMap.remove(packageName);
                // Only packages parked by the signature branch get past this check.
                if (app == null) {
                    return;
                }
                GlobalUtil.shortToast(context, getString(R.string.update_toast_signatures_download, app.mName));
                // The listener's sole effect is a log line; download progress does not change this
                // screen.
                Helper.downloadFile(context, 0,
                        app.mDownloadUrl, packageName, app.mName,
                        app.mSize, app.mIconUrl, app.mVersionName,
                        new Helper.OnDownloadFileListener() {
                            @Override
                            public void onDownload(long totalBytes, int progress) {
                                // Logs only for the call with progress 0 and a non-negative total.
                                if (progress == 0 && totalBytes >= 0) {
                                    LQLog.logE("Run here");
                                }
                            }
                        });
            } else if (intent.getAction().equals("liqu.intent.action.UPDATE_IGNORE_ADD")) {
                String packageName = intent.getStringExtra("extra_package_name");
                // A missing version extra gives -1, which is then written to the ignore record as
                // it is.
                int versionCode = intent.getIntExtra("extra_version_code", -1);
                // The task writes the ignore table in the background and moves the app between
                // lists in onPostExecute, on the main thread.
                new UpdateIgnoreAddTask(packageName, versionCode).execute();
            } else if (intent.getAction().equals("liqu.intent.action.UPDATE_IGNORE_REMOVE")) {
                String packageName = intent.getStringExtra("extra_package_name");
                // Reverse of the add task: the table row is deleted and the app goes back to the
                // update list.
                new UpdateCancleIgnoreAddTask(packageName).execute();
            } else if (intent.getAction().equals("liqu.intent.action.AUTO_UPDATE")) {
                // Shows a toast only; no list or request is changed.
                Toast.makeText(getActivity(), "自动更新", Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("liqu.intent.action.APK_PACKAGE_INSTALLED")) {
                /** 应用已安装 */
                mUpdateListFragment.setData(mUpdateList);
                // The lists themselves are not changed here; both pages and tab counts are just
                // given the current contents again.
                mIgnoreListFragment.setData(mIgnoreList);
                changeNum(mUpdateList.size(), mIgnoreList.size());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mList is rebuilt by each setData call: all update items followed by one UpdateIgnore
        // summary entry.
        mList = new ArrayList<IItem>();
        // A concurrent map, as it is filled and drained across separate broadcast deliveries.
        mPendingDownloadMap = new ConcurrentHashMap<String, App>();
        registerIntentReceivers();

        // The auto update service is started only when the setting is on; nothing here stops it.
        if (getSettings().isAutoUpdate()) {
            Intent intent = new Intent(getActivity(), AutoUpdateService.class);
            getActivity().startService(intent);
        }
        // Kept for refreshData's background read of the ignore table; other steps create their own
        // helper.
        mDatabaseHelper = new DatabaseHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mUpdateList = (List<IItem>) savedInstanceState.get("update");
            mIgnoreList = (List<IItem>) savedInstanceState.get("ignore");
        }
        View view = inflater.inflate(R.layout.fragment_updateignor_list, null);
        // setupViews must run before setData, which uses the pager, title strip and tab views
        // found there.
        setupViews(inflater, view);
        setData();
        return view;
    }

    @Override
    protected void setupData() {
        super.setupData();
        refreshData();
    }

    /**
     * Reads the shared Helper lists, falls back to empty collections, creates both pages and a new
     * adapter, then updates tabs, mList and the host title. If either Helper list is still null,
     * no fetch has stored results yet, so content is hidden and a data error view (network up) or
     * network error view (network down) is shown. Example: 3 updates and 2 ignored give tabs with
     * (3) and (2), mList of 4 entries and a title count of 3.
     */
    public void setData() {
        // These are the same list objects as Helper's, so the ignore tasks' edits also change the
        // shared Helper lists.
        mUpdateList = Helper.updateList;
        mIgnoreList = Helper.ignoreList;
        mIgnoreMap = Helper.ignoreMap;
        if (mUpdateList == null) mUpdateList = new ArrayList<IItem>();
        if (mIgnoreList == null) mIgnoreList = new ArrayList<IItem>();
        if (mIgnoreMap == null) mIgnoreMap = new ConcurrentHashMap<String, IgnoreUpdate>();

        // The first argument is the list the page shows; true and false set the page kind, and
        // only the update page shows the update-all button.
        mUpdateListFragment = new NewManageUpdateListFragment(mUpdateList, true);
        mIgnoreListFragment = new NewManageUpdateListFragment(mIgnoreList, false);

        mUpdateListFragment.isShowUpdateAllButton(true);
        mIgnoreListFragment.isShowUpdateAllButton(false);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(mUpdateListFragment);
        fragments.add(mIgnoreListFragment);
        int itemLen = fragments.size();
        // Two titles, one per page, bound to the pager and the two tab views.
        pagerTitle.setTitles(itemLen, mViewPager, new TextView[]{tab1, tab2});
        mViewPager.setAdapter(new PagerAdapter(getFragmentManager(), fragments));
        // Checks the Helper fields, not the local ones, which were replaced by empty lists above.
        if (Helper.updateList == null || Helper.ignoreList == null) {
            mContentRootView.setVisibility(View.GONE);
            if (NetworkUtil.isNetworkAvailable(getActivity())) {
                changeDataErrorViewState(false);
            } else {
                changeErrorViewState(false);
            }
        }
        // Tab titles reflect the list sizes now in use, which are 0 and 0 when nothing is stored
        // yet.
        changeNum(mUpdateList.size(), mIgnoreList.size());
        mList.clear();
        // The summary entry carries the ignored count; with 2 ignored apps its mNum is 2 and it
        // sits after all update items.
        UpdateIgnore updateIgnore = new UpdateIgnore();
        if (mIgnoreList == null) {
            updateIgnore.mNum = 0;
        } else {
            updateIgnore.mNum = mIgnoreList.size();
        }
        mList.addAll(mUpdateList);
        mList.add(updateIgnore);
        if (mUpdateList.isEmpty() && mIgnoreList.isEmpty()) {
            // Skipped while detached; the cast needs the host to be an UpdateFastActivity.
            if (getActivity() != null) {
                ((UpdateFastActivity) getActivity()).changeTitleCount(0);
            }
        } else {
            if (getActivity() != null) {
                ((UpdateFastActivity) getActivity()).changeTitleCount(mUpdateList.size());
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The casts need both lists to be Serializable; the lists created in this class are
        // ArrayLists.
        outState.putSerializable("update", (Serializable) mUpdateList);
        outState.putSerializable("ignore", (Serializable) mIgnoreList);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        mContentRootView = (LinearLayout) rootView.findViewById(R.id.content_root);
        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        pagerTitle = (DetailPagerTitleStrip) rootView.findViewById(R.id.pager_title);

        tab1 = (TextView) rootView.findViewById(R.id.detail_tab1);
        tab2 = (TextView) rootView.findViewById(R.id.detail_tab2);
    }

    /**
     * Builds each tab label from a string resource and adds a count suffix only when the count is
     * above 0. Example: up 3 and ig 0 give the update label followed by (3) and the bare ignore
     * label. Nothing is done while detached.
     */
    public void changeNum(int up, int ig) {
        if (getActivity() != null) {
            String updateTile, ignoreTitle;
            if (up > 0) {
                updateTile = getActivity().getResources().getString(R.string.manage_update_tab_update) + "(" + up + ")";
            } else {
                updateTile = getActivity().getResources().getString(R.string.manage_update_tab_update);
            }
            if (ig > 0) {
                ignoreTitle = getActivity().getResources().getString(R.string.manage_update_tab_ignore) + "(" + ig + ")";
            } else {
                ignoreTitle = getActivity().getResources().getString(R.string.manage_update_tab_ignore);
            }
            tab1.setText(updateTile);
            tab2.setText(ignoreTitle);
        }
    }

    /**
     * Called after an app moves between lists: shows the empty view if no update is left, then
     * sets the host title count and broadcasts the new update count.
     */
    public void refreshListState() {
        if (mUpdateList.isEmpty()) {
            changeEmptyViewState(false);
        }
        ((UpdateFastActivity) getActivity()).changeTitleCount(mUpdateList.size());
        // Other listeners get the same update count that the title shows.
        Helper.sendUpdateNumChangeBroadcast(LocalBroadcastManager.getInstance(getActivity()), mUpdateList.size());
    }

    @Override
    public View[] getContentViews() {
        return super.getContentViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration done in onCreate.
        unregisterIntentReceivers();
    }

    //获取要忽略的包列表
    protected void refreshData() {
        // The background step reloads the ignore map and builds the request parameters; the
        // main-thread step either shows the empty state or registers the update-list request.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Assigned on the background thread; the listener later reads the ignore table
                // again itself rather than using this map.
                mIgnoreMap = mDatabaseHelper.getIgnoreUpdateMap();
                //在内部，要检查获取最新应用版本 需要的参数
                return Helper.getUpdateParams(getActivity());
            }

            @Override
            protected void onPostExecute(String info) {
                // An empty parameter string means nothing to check, so the update page shows its
                // empty state and no request is made.
                if (StringUtil.isEmpty(info)) {
                    //如果有网络，但是没有获取到数据，就是没有需要的数据
                    mUpdateListFragment.changeEmptyViewState(false);
                } else {
                    RequestInfo requestInfo = ApiRequest.getAppUpdateListRequest(Utils.getLocalLanguage(),
                            info);
                    // Request id REQUEST_ID_LIST separates the update-list response from REQUEST_ID_PATCH_LIST
                    // (1) in the shared listener.
                    CacheManager.getInstance(getActivity()).register(UIConstants.REQUEST_ID_LIST,
                            requestInfo, mOnCacheListener);
                }
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking is keyed on the class's simple name and closed again in onPause.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    /**
     * 请求获取Patch列表
     */
    private void requestPatchList(final List<App> apps) {
        // Joins one entry per installed app, comma separated, each as package, installed file MD5,
        // listed version code and installed version code split by pipes. Example: if only the
        // second of two apps is installed, the result holds one entry and no comma.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                StringBuffer sb = new StringBuffer();
                for (App app : apps) {
                    try {
                        // The three flags are passed as given; a null result means the package is
                        // not installed and it is left out.
                        App installedApp = ApkUtil.getInstalledApp(getActivity(),
                                app.mPackageName, true, false, false);
                        if (installedApp == null) {
                            continue;
                        }
                        // A comma goes only between entries, never before the first.
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(app.mPackageName);
                        sb.append("|");
                        sb.append(MD5.getFileMD5(new File(installedApp.mFilePath)));
                        sb.append("|");
                        sb.append(app.mVersionCode);
                        sb.append("|");
                        sb.append(installedApp.mVersionCode);
                    } catch (Exception e) {
                        LQLog.logE(e.toString(), e);
                    }
                }
                return sb.toString();
            }

            @Override
            protected void onPostExecute(String params) {
                // No request is registered when none of the listed apps is installed: the screen
                // is refreshed as after a patch reply.
                if (params.length() > 0) {
                    // The parameter string goes into the patch request, which is answered through
                    // the shared listener under REQUEST_ID_PATCH_LIST.
                    RequestInfo requestInfo = ApiRequest.getPatchListRequest(params);
                    // 注册请求
                    CacheManager.getInstance(getActivity()).register(REQUEST_ID_PATCH_LIST,
                            requestInfo, mOnCacheListener);
                } else {
                    // Same finishing steps as the patch reply and patch failure: show content,
                    // switch off loading, rebuild pages from Helper.
                    mContentRootView.setVisibility(View.VISIBLE);
                    changeLoadingViewState(true);
                    setData();
                    mUpdateListFragment.setData(mUpdateList);
                }
            }
        }.execute();
    }

    /**
     * One listener serves both requests; the request id picks the branch, and any other id is
     * ignored.
     */
    private OnCacheListener mOnCacheListener = new OnCacheListener() {
        @Override
        public void onCacheSuccess(int requestId, RequestInfo requestInfo,
                Object data) {
            if (requestId == UIConstants.REQUEST_ID_LIST) {
                // An unparsable reply or a missing app list shows the data error view and ends the
                // refresh with no patch request.
                AppListWrapper wrapper = ApiResponse.getAppList((String) data);
                if (wrapper == null || wrapper.mAppList == null) {
                    changeDataErrorViewState(false);
                    return;
                }
                // Apps are split only by whether their package is in the ignore table; the stored
                // version code is not compared. Example: replies A, B, C with B ignored give
                // update list A, C and ignore list B.
                Map<String, IgnoreUpdate> ignoreUpdateMap = new DatabaseHelper(getActivity()).getIgnoreUpdateMap();
                mUpdateList = new ArrayList<IItem>();
                mIgnoreList = new ArrayList<IItem>();
                for (App app : wrapper.mAppList) {
                    if (ignoreUpdateMap.containsKey(app.mPackageName)) {
                        // 加入忽略列表
                        mIgnoreList.add(app);
                    } else {
                        // 加入更新列表
                        mUpdateList.add(app);
                    }
                }
                // Stored in Helper because setData reads only from there; without this the later
                // rebuild would show stale lists.
                Helper.updateList = mUpdateList;
                Helper.ignoreList = mIgnoreList;
                Helper.ignoreMap = ignoreUpdateMap;
                // The update count is broadcast before patches are requested, so listeners need
                // not wait for the patch step.
                Helper.sendUpdateNumChangeBroadcast(LocalBroadcastManager.getInstance(getActivity()), mUpdateList.size());
                // 请求获取Patch
                requestPatchList(wrapper.mAppList);

            } else if (requestId == REQUEST_ID_PATCH_LIST) {
                // Patches are saved only when the reply parses to a non-empty list; a save error
                // is logged and the screen still refreshes.
                List<Patch> patchs = ApiResponse.getPatchList((String) data);
                if (patchs != null && patchs.size() > 0) {
                    // 写入数据库
                    try {
                        // Patches are written to the database and also handed to the application
                        // object for in-memory use.
                        DatabaseHelper helper = new DatabaseHelper(getActivity());
                        helper.addToPatach(patchs);
                        // 放入MarketApplication
                        MarketApplication marketApplication =
                                (MarketApplication) getActivity().getApplication();
                        marketApplication.putPatch(patchs);
                    } catch (Exception e) {
                        LQLog.logE(e.toString(), e);
                    }
                }
                // Content becomes visible only at the end of the whole refresh chain.
                mContentRootView.setVisibility(View.VISIBLE);
                changeLoadingViewState(true);
                // setData creates new page fragments from the Helper lists, so the refresh starts
                // from the data stored above.
                setData();
                // The new page fragment is given the update list again right after setData created
                // it.
                mUpdateListFragment.setData(mUpdateList);
            }
        }

        @Override
        public void onCacheFailed(int requestId, RequestInfo requestInfo,
                CacheException exception) {
            // A failed list request shows the error view; app-not-exists gives the update page
            // null data, other errors its own error view.
            if (requestId == UIConstants.REQUEST_ID_LIST) {
                changeErrorViewState(false);
                if (exception.getErrorCode() == CacheException.ERROR_CODE_APP_NOT_EXISTS) {
                    mUpdateListFragment.setData(null);
                } else {
                    mUpdateListFragment.changeErrorViewState(false);
                }
            } else if (requestId == REQUEST_ID_PATCH_LIST) {
                // 忽略Patch请求错误
                mContentRootView.setVisibility(View.VISIBLE);
                // A patch failure ends like a success with no patches, so the list from the first
                // reply is still shown.
                changeLoadingViewState(true);
                setData();
                mUpdateListFragment.setData(mUpdateList);
            }

        }
    };

    /**
     * Deletes the package from the ignore table in the background; on success moves the first
     * matching app from the ignore list to the end of the update list and refreshes pages, tabs,
     * title and count broadcast. On failure only a toast is shown.
     */
    private class UpdateCancleIgnoreAddTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog mDialog;
        private String mPackageName;

        public UpdateCancleIgnoreAddTask(String packageName) {
            super();
            mPackageName = packageName;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new LoadingDialog(getActivity());
            mDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            if (result) {
                // The map entry is removed even when no matching app is in the ignore list, in
                // which case the pages are not refreshed.
                mIgnoreMap.remove(mPackageName);
                Iterator<IItem> iterator = mIgnoreList.iterator();
                while (iterator.hasNext()) {
                    // Needs every item in the ignore list to be an App.
                    App app = (App) iterator.next();
                    if (StringUtil.equals(app.mPackageName, mPackageName)) {
                        iterator.remove();
                        // Restored apps go to the end of the update list, while newly ignored apps
                        // go to the front of the ignore list.
                        mUpdateList.add(app);
                        mUpdateListFragment.setData(mUpdateList);
                        mIgnoreListFragment.setData(mIgnoreList);
                        changeNum(mUpdateList.size(), mIgnoreList.size());
                        refreshListState();
                        // Stops after the first match, so at most one item moves per broadcast.
                        break;
                    }
                }
            } else {
                GlobalUtil.shortToast(getActivity(), R.string.toast_ignore_update_failure);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result decides between moving the app and showing the failure toast.
            return new DatabaseHelper(getActivity()).removeFromIgnoreUpdate(mPackageName);
        }

    }

    /**
     * 升级忽略状态 - Task实现
     */
    private class UpdateIgnoreAddTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog mDialog;
        private String mPackageName;
        private int mVersionCode;

        /**
         * The version code is kept as given, including -1 when the broadcast had no version extra.
         */
        public UpdateIgnoreAddTask(String packageName, int versionCode) {
            super();
            mPackageName = packageName;
            mVersionCode = versionCode;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new LoadingDialog(getActivity());
            mDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            if (result) {
                // The map gets the package and version code; the first matching app leaves the
                // update list and goes to the top of the ignore list. Example: ignoring B from A,
                // B, C leaves A, C and puts B first among ignored apps.
                mIgnoreMap.put(mPackageName, new IgnoreUpdate(mPackageName, mVersionCode));
                Iterator<IItem> iterator = mUpdateList.iterator();
                while (iterator.hasNext()) {
                    App app = (App) iterator.next();
                    if (StringUtil.equals(app.mPackageName, mPackageName)) {
                        iterator.remove();
                        mIgnoreList.add(0, app);
                        mUpdateListFragment.setData(mUpdateList);
                        mIgnoreListFragment.setData(mIgnoreList);
                        changeNum(mUpdateList.size(), mIgnoreList.size());
                        refreshListState();
                        break;
                    }
                }
            } else {
                GlobalUtil.shortToast(getActivity(), R.string.toast_ignore_update_failure);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The record built here is what the ignore table stores for this package and version.
            IgnoreUpdate updateIgnore = new IgnoreUpdate();
            updateIgnore.mPackageName = mPackageName;
            updateIgnore.mVersionCode = mVersionCode;
            return new DatabaseHelper(getActivity()).addToIgnoreUpdate(updateIgnore);
        }
    }
}
