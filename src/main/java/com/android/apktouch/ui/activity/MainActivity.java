/*
 * Hosts the four-tab home screen and starts two background checks: one for updates to installed
 * apps and one for a newer build of this client. Tabs switch fragments through showFragment, which
 * hides the fragment in showFg and then adds or shows the chosen one under the tag "TAG" plus its
 * index. onCreate runs setupViews, then setupClientUpdateData, then setupUpdateNumData, and
 * registers mReceiver with LocalBroadcastManager; onDestroy unregisters it. Results of network
 * requests all arrive in mOnCacheListener, and the request id tells them apart. Client-update
 * details are kept in shared preferences under the client_update_* keys, and setupClientUpdateData
 * reads them back on the next start.
 */
package com.android.apktouch.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.StateListDrawable;
import android.liqu.market.model.App;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.model.Update;
import android.liqu.market.util.ApkUtil;
import android.liqucn.market.model.AskMsgListWrapper;
import android.liqucn.util.LQLog;
import android.liqucn.util.PreferenceManager;
import android.liqucn.util.StringUtil;
import android.liqucn.util.codec.MD5;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.MarketConstants;
import com.android.apktouch.R;
import com.android.apktouch.Settings;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.cache.OnCacheListener;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.listener.ThemeChange;
import com.android.apktouch.manager.MyActivityManager;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.ui.fragment.AppFragment;
import com.android.apktouch.ui.fragment.DynamicFragment;
import com.android.apktouch.ui.fragment.MyManagerFragment;
import com.android.apktouch.ui.fragment.RecommendFragment;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.ui.util.UpdateManager;
import com.android.apktouch.ui.view.UpdatePopwindow;
import com.android.apktouch.util.GlobalUtil;
import com.android.apktouch.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements ThemeChange so MyManagerFragment can call isChange, which restarts this activity on
 * the Manager tab.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, ThemeChange
{
    /**
     * Badge container for the update count; mReceiver shows it only while the broadcast count is
     * above zero.
     */
    public LinearLayout home_port_layout;

    /**
     * Filled from the stored client_update_* preferences in setupClientUpdateData before the
     * upgrade popup is built.
     */
    Update                 updateInfo;
    private RadioButton mTabRecommend;
    private RadioButton mTabFindApp;
    private RadioButton mTabGames;
    private RadioButton mTabManager;

    private ImageView mSearchBtn;
    private TextView  mTitle;

    private FragmentManager fragmentManager;

    private RecommendFragment recommendFragment;
    private AppFragment appFragment;
    private DynamicFragment gamesFragment;
    private MyManagerFragment myFragment;

    private Handler mHandler;

    private boolean deskstart = false;

    /**
     * Ids passed to CacheManager.register and matched in mOnCacheListener to route each result.
     */
    private static final int REQUEST_ID_UPDATE_COUNT         = 1;
    private static final int REQUEST_ID_PATCH_LIST             = 2;
    private static final int REQUEST_ID_CLIENT_UPDATE         = 3;
    private static final int REQUEST_ID_CHECK_ANDROID_APP    = 7;// 安卓犊版中检查app是否存在的所有接口
    private static final int REQUST_ID_MYMEAAGE_LIST        = 8;

    /**
     * Stays 0 until the first back press; onBackPressed compares the current time with it for the
     * 3-second double press.
     */
    private long lastBackPressedTime;

    /**
     * Rebuilt on each update-list result and published through Helper.updateList and
     * Helper.ignoreList.
     */
    private List<IItem> mUpdateList;
    private List<IItem> mIgnoreList;

    /**
     * Static, so it outlives this activity; set from mUnread of the message-list result.
     */
    public static int         unReadNum;
    /**
     * Null until the first showFragment; showFragment hides it before showing the next tab.
     */
    private Fragment showFg;// 需要显示的Fragment
    public TextView           homeport;                // 我的总数量

    private UpdatePopwindow updatePopwindow = null;// 客户端升级提示

    @Override
    protected int getStatusBarColor()
    {
        return getResources().getColor(R.color.title_bar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before setupViews so the static width and height are filled before any fragment is
        // created.
        readRealScreenSize();
        // When true, a single back press finishes the activity instead of asking for a second
        // press.
        deskstart = getIntent().getBooleanExtra("deskstart", false);
        // Created on the main thread; the upgrade-popup runnables are posted to it.
        mHandler = new Handler();
        setupViews();
        setupClientUpdateData();
        // 处理自动更新
        setupUpdateNumData();
        registerIntentReceiver();
        // Sent with Context.sendBroadcast, a system-wide broadcast, so mReceiver, which is
        // registered only with LocalBroadcastManager, does not receive it.
        sendAutoUpdateBroadcast();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void protectApp()
    {
        // The opened tabs' fragments are removed before restarting, so the new activity does not
        // find them under their old tags. A tab never opened has no fragment.
        if(fragmentManager != null){
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            for (Fragment fragment : new Fragment[]{recommendFragment, appFragment, gamesFragment, myFragment}) {
                if (fragment != null) fragmentTransaction.remove(fragment);
            }
            fragmentTransaction.commit();
        }
        // Restarts from WelcomeActivity and finishes this instance.
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    private void sendAutoUpdateBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction("liqu.intent.action.AUTO_UPDATE");
        MainActivity.this.sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        // Pairs with registerIntentReceiver in onCreate so mReceiver no longer holds this activity
        // after it is destroyed.
        unregisterIntentReceiver();
        super.onDestroy();
    }

    /**
     * Shared statics, written by every MainActivity instance in readRealScreenSize.
     */
    public static int width, height;

    /**
     * 获取设备的物理尺寸信息，设置缓存数据
     **/
    private final void readRealScreenSize()
    {

        // getRealMetrics is called by reflection and gives the full display size, system bars
        // included. If the call throws, width and height keep their earlier values, which are 0 in
        // a fresh process.
        Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            try {
                Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class).invoke(display,
                     outMetrics);
                width = outMetrics.widthPixels;
                height = outMetrics.heightPixels;
            } catch (Exception e) {
                e.printStackTrace();
            }
    }


    @Override
    protected void setupViews()
    {
        super.setupViews();

        mSearchBtn = (ImageView)findViewById(R.id.set_confirm);
        mSearchBtn.setOnClickListener(this);

        mTitle = (TextView)findViewById(R.id.title_txt);

        mTabRecommend = (RadioButton)findViewById(R.id.home_tab_recommend);
        mTabFindApp = (RadioButton)findViewById(R.id.home_tab_findapp);
        mTabGames = (RadioButton)findViewById(R.id.home_tab_games);
        mTabManager = (RadioButton)findViewById(R.id.home_tab_manager);
        // Each tab gets this activity as its click listener. An empty StateListDrawable replaces
        // the radio indicator so no circle is drawn.
        RadioButton[] radioButtons = new RadioButton[]{mTabRecommend, mTabFindApp, mTabGames,mTabManager};
        for (int count = 0, length = radioButtons.length; count < length; count++)
        {
            radioButtons[count].setOnClickListener(this);
            radioButtons[count].setButtonDrawable(new StateListDrawable());
        }
        // Must be set before showFragment is first called, because showFragment begins its
        // transaction on this field.
        fragmentManager = getSupportFragmentManager();
        // The nightMode extra is set by isChange. In onCreate all fragment fields are still null,
        // so the branch that creates and adds the fragment is the one taken.
        if (getIntent().getBooleanExtra("nightMode", false))
        {
            if (null == myFragment)
            {
                myFragment = new MyManagerFragment();
                myFragment.setThemeChangeListener(this);
                showFragment(myFragment, 4, true);
            }
            else
            {
                showFragment(myFragment, 4, false);
            }
            mTabManager.setChecked(true);
            setTitle("Manager");
        }
        else
        {
            if (null == recommendFragment)
            {
                recommendFragment = new RecommendFragment();
                showFragment(recommendFragment, 1, true);
            }
            else
            {
                showFragment(recommendFragment, 1, false);
            }

            mTabRecommend.setChecked(true);
            setTitle(getResources().getString(R.string.app_name));
        }

        // 我的总数量
        homeport = (TextView) findViewById(R.id.img_home_port);
        home_port_layout = (LinearLayout) findViewById(R.id.home_port_layout);

    }

    /**
     * An overload taking String, separate from Activity.setTitle(CharSequence). It writes only to
     * the custom title view, and does nothing before setupViews has found that view.
     */
    public void setTitle(String title)
    {
        if (this.mTitle != null)
            this.mTitle.setText(title);
    }

    @Override
    public void onClick(View v)
    {

        // Each tab creates its fragment on first selection only and passes isNew true; later
        // selections reuse the field and pass false. Indexes 1 to 4 form the fragment tags "TAG1"
        // to "TAG4", and each tab click also logs an analytics event.
        switch (v.getId())
        {
            case R.id.home_tab_recommend:
                mTabRecommend.setChecked(true);

                if (null == recommendFragment)
                {
                    recommendFragment = new RecommendFragment();
                    showFragment(recommendFragment, 1, true);
                }
                else
                {
                    showFragment(recommendFragment, 1, false);
                }
                MobclickAgent.onEvent(this, "mainRecommend");
                break;
            case R.id.home_tab_findapp:
                mTabFindApp.setChecked(true);
                if (null == appFragment)
                {
                    appFragment = new AppFragment();
                    showFragment(appFragment, 2, true);
                }
                else
                {
                    showFragment(appFragment, 2, false);
                }
                MobclickAgent.onEvent(this, "findapp");
                break;
            case R.id.home_tab_games:
                mTabGames.setChecked(true);
                if (null == gamesFragment)
                {
                    gamesFragment = new DynamicFragment();
                    showFragment(gamesFragment, 3, true);
                }
                else
                {
                    showFragment(gamesFragment, 3, false);
                }
                MobclickAgent.onEvent(this, "games");
                break;
            case R.id.home_tab_manager:
                mTabManager.setChecked(true);
                if (null == myFragment)
                {
                    myFragment = new MyManagerFragment();
                    // The listener is attached only when the fragment is created, so the instance
                    // kept in myFragment keeps it.
                    myFragment.setThemeChangeListener(this);
                    showFragment(myFragment, 4, true);
                }
                else
                {
                    showFragment(myFragment, 4, false);
                }
                MobclickAgent.onEvent(this, "manager");
                break;
            case R.id.set_confirm:// 搜索
                // The search icon opens SearchActivity; it does not switch fragments.
                GlobalUtil.startActivity(this, SearchActivity.class);
                break;

            default:
                break;
        }

    }

    /**
     * A fragment is added only when all three hold: it is not yet added, no fragment is already
     * tagged "TAG"+index, and isNew is true; otherwise it is only shown. For example, with
     * Recommend visible, the first tap on Find App hides Recommend and adds the new fragment as
     * "TAG2". A later tap on Recommend hides that fragment and shows Recommend again.
     */
    @SuppressLint("CommitTransaction")
    private void showFragment(Fragment fragment, int index,
                              boolean isNew)
    {

        FragmentTransaction transaction = this.fragmentManager
                .beginTransaction();
        if ((!fragment.isAdded())
                && (getSupportFragmentManager().findFragmentByTag("TAG"
                + index) == null) && (isNew == true))
        {
            if (this.showFg != null)
                transaction.hide(this.showFg).add(
                        R.id.linear_fragment, fragment, "TAG" + index);
            else
                transaction.add(R.id.linear_fragment,
                        fragment, "TAG" + index);
        }
        else if (this.showFg != null)
            transaction.hide(this.showFg).show(fragment);
        else
            transaction.show(fragment);
        // showFg changes even when the commit below is skipped because the activity is finishing.
        this.showFg = fragment;
        if (!isFinishing())
        {
            // commitAllowingStateLoss does not throw if state was already saved.
            // executePendingTransactions applies the change at once, so the next findFragmentByTag
            // sees the new tag.
            transaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Update parameters are built on a worker thread, and the request is registered in
     * onPostExecute on the main thread. The reply comes back to mOnCacheListener as
     * REQUEST_ID_UPDATE_COUNT.
     */
    protected void setupUpdateNumData()
    {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return Helper
                        .getUpdateParams(MainActivity.this);
            }

            @Override
            protected void onPostExecute(String result) {
                RequestInfo request = ApiRequest.getAppUpdateListRequest(
                        Utils.getLocalLanguage(), result);
                CacheManager.getInstance(MainActivity.this).register(
                        REQUEST_ID_UPDATE_COUNT, request, mOnCacheListener);

            }
        }.execute();

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Checked before super.onNewIntent and setIntent, so an exit request neither replaces
        // getIntent nor reaches protectApp.
        if (intent.getBooleanExtra("exit", false))
        {
            finish();
            return;
        }
        super.onNewIntent(intent);
        setIntent(intent);
        // Only HOME_ACTION_PROTECT triggers protectApp. Any other value, including the default 6
        // used when the extra is absent, does nothing here.
        final int key = intent.getIntExtra(EXTRA_HOME_ACTION, 6);
        if (key == HOME_ACTION_PROTECT)
        {
            protectApp();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Both exit paths cancel the update notification before finishing.
        if (deskstart)
        {
            Helper.cancelUpdateNotification(MainActivity.this);
            finish();

        }
        else
        {
            // Two presses within 3000 ms exit. For example, a press at 10000 ms shows the toast; a
            // press at 12500 ms (2500 ms later) finishes. A press at 14000 ms (4000 ms later)
            // instead shows the toast again and restarts the window from 14000.
            if (lastBackPressedTime != 0
                    && System.currentTimeMillis() - lastBackPressedTime <= 3000)
            {
                Helper.cancelUpdateNotification(MainActivity.this);
                finish();
            }
            else
            {
                lastBackPressedTime = System.currentTimeMillis();
                GlobalUtil.shortToast(MainActivity.this,
                        R.string.toast_exit_press_back_again);
            }
        }
    }

    /**
     * Single listener for every request this activity registers; id selects the branch.
     */
    private OnCacheListener mOnCacheListener = new OnCacheListener() {
        @Override
        public void onCacheSuccess(final int id, RequestInfo info, Object obj) {
            if (id == REQUEST_ID_UPDATE_COUNT)
            {// 更新检测
                AppListWrapper appsWarpper = ApiResponse.getAppList((String) obj);
                if (appsWarpper == null || appsWarpper.mAppList == null) {
                    return;
                }

                if (appsWarpper != null && appsWarpper.mAppList != null
                        && appsWarpper.mAppList.size() > 0) {
                    // The ignore map, keyed by package name, decides which list each returned app
                    // joins.
                    DatabaseHelper dbHelper = new DatabaseHelper(MainActivity.this);
                    Map<String, IgnoreUpdate> ignoreMap = dbHelper
                            .getIgnoreUpdateMap();

                    mUpdateList = new ArrayList<IItem>();
                    mIgnoreList = new ArrayList<IItem>();
                    // num counts apps that are not ignored. nameBuffer keeps the first two of
                    // their names, joined by "、". For apps A, B and C with none ignored, num is 3
                    // and the buffer ends as "A、B" plus "application update".
                    int num = 0;

                    StringBuffer nameBuffer = new StringBuffer();

                    int size = appsWarpper.mAppList.size();
                    for (int i = 0; i < size; i++) {
                        App app = appsWarpper.mAppList.get(i);
                        // Any package in the ignore map goes to the ignore list whatever its
                        // version, and the count below leaves it out, as the update list does.
                        if (ignoreMap.containsKey(app.mPackageName)) {
                            mIgnoreList.add(app);
                        } else {
                            mUpdateList.add(app);
                        }

                        IgnoreUpdate item = ignoreMap.get(app.mPackageName);
                        if (item != null) {
                            // the app is in ignore list, just ignore it.
                            continue;
                        }
                        num++;
                        if (num == 1) {
                            nameBuffer.append(app.mName);
                        } else if (num == 2) {
                            nameBuffer.append("、");
                            nameBuffer.append(app.mName);
                        }
                    }
                    // Static Helper fields share these lists with other screens and replace
                    // whatever an earlier result left there.
                    Helper.updateList = mUpdateList;
                    Helper.ignoreList = mIgnoreList;
                    Helper.ignoreMap = ignoreMap;

                    if (num > 0) {
                        if (num > 2) {
                            nameBuffer.append("application update");
                        } else {
                            nameBuffer.append("update");
                        }
                    }

                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                            .getInstance(MainActivity.this);
                    // Sent whatever num is, including 0.
                    Helper.sendUpdateNumChangeBroadcast(localBroadcastManager, num);
                    // The notification is posted only when there are updates and the user setting
                    // allows version-update notifications.
                    if (num > 0 && Settings.getInstance(MainActivity.this).isNotificationVersionUpdate()) {
                        Helper.postUpdateNotification(MainActivity.this, num);
                    }
                    // The patch request gets the full returned list, ignored apps included.
                    requestPatchList(appsWarpper.mAppList);

                }
            }
            else if (id == REQUEST_ID_PATCH_LIST)
            {// 补丁包
                // Patches go both to the database and to the application object, so later code can
                // read them in memory.
                List<Patch> patchList = ApiResponse.getPatchList((String) obj);
                if (patchList != null && patchList.size() > 0) {
                    try {
                        DatabaseHelper dbHelper = new DatabaseHelper(MainActivity.this);
                        dbHelper.addToPatach(patchList);
                        MarketApplication app = (MarketApplication) getApplication();
                        app.putPatch(patchList);
                    } catch (Exception e) {
                        LQLog.logE(e.toString(), e);
                    }
                }
            }
            else if (id == REQUEST_ID_CLIENT_UPDATE)
            {
                final Update update = ApiResponse.getClientUpdate((String) obj);
                if (update == null)
                {

                    // When the reply does not parse into an update, a view intent for a fixed web
                    // address is sent to the platform browser activity by explicit class name, and
                    // nothing else in this branch runs.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse("http://www.appmarket.example");
                    intent.setData(content_url);
                    intent.setClassName("com.android.browser",
                            "com.android.browser.BrowserActivity");
                    // A device without that browser has nothing to open the site with.
                    try {
                        MainActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LQLog.logW(e.getMessage(), e);
                    }
                    return;


                }
                // Only a version code above the installed one is acted on. The check time is
                // stored only here, so a reply with no newer version leaves the old check time in
                // place.
                if (update != null
                        && update.mVersionCode > ApkUtil.getVersionCode(MainActivity.this))
                {// 客户端升级
                    PreferenceManager.getInstance(MainActivity.this)
                            .putSharedLongAsyn(
                                    "client_update_checktime",
                                    System.currentTimeMillis());
                    // An ignored version, forced or not, is neither stored nor handled below, as
                    // setupClientUpdateData skips it too.
                    DatabaseHelper db = new DatabaseHelper(MainActivity.this);
                    Map<String, IgnoreUpdate> map = db
                            .getIgnoreUpdateMap(MarketConstants.PACKAGE_NAME);
                    IgnoreUpdate ignoreUpdate = map
                            .get(MarketConstants.PACKAGE_NAME);
                    if (ignoreUpdate != null)
                    {
                        if (update.mVersionCode == ignoreUpdate.mVersionCode)
                        {
                            return;
                        }
                    }
                    // These four keys are what setupClientUpdateData reads back on the next start
                    // to rebuild the Update.
                    PreferenceManager.getInstance(MainActivity.this)
                            .putSharedInt(
                                    "client_update_version_code",
                                    update.mVersionCode);
                    PreferenceManager.getInstance(MainActivity.this)
                            .putSharedString(
                                    "client_update_message",
                                    update.mMessage);

                    PreferenceManager.getInstance(MainActivity.this)
                            .putSharedString(
                                    "client_update_url",
                                    update.mDownloadUrl);

                    PreferenceManager.getInstance(MainActivity.this)
                            .putSharedBoolean(
                                    "client_update_force",
                                    update.mForceUpdate);
                    // The expected file name is the app name followed by the version code and
                    // ".apk"; version 120 gives the app name plus "120.apk". A file that exists
                    // and can be installed gets the popup; otherwise UpdateManager downloads it.
                    Boolean isFindapk = Utils.getInstance(MainActivity.this).hasApkFile(getString(R.string.app_name) + update.mVersionCode + ".apk");
                    if (isFindapk && Utils.getInstance(MainActivity.this).isApkCanInstall(MainActivity.this, getString(R.string.app_name) + update.mVersionCode + ".apk"))
                    {
                        final UpdatePopwindow upop = new UpdatePopwindow(MainActivity.this, update);
                        upop.setAttribute();
                        upop.initView();
                        Runnable r = new Runnable() {

                            @Override
                            public void run() {
                                // The anchor view is looked up on whichever activity
                                // MyActivityManager reports as current, which need not be this
                                // one.
                                View view = MyActivityManager.getInstance().getCurrentActivity().findViewById(R.id.main);
                                if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                                    upop.showAtLocation(view,
                                            Gravity.CENTER, 0, 0);
                                    mHandler.removeCallbacks(this);
                                } else {
                                    mHandler.postDelayed(this, popupRetryDelay);
                                }
                            }
                        };

                        mHandler.post(r);
                    }
                    else
                    {
                        UpdateManager updateManager = new UpdateManager(MainActivity.this, update);
                        updateManager.downloadApk();
                    }
                }
            }
            else if (id == REQUEST_ID_CHECK_ANDROID_APP)
            {
                // info.mObject holds the app id as a Long. The detail page opens when the reply
                // contains "true".
                String result = (String) obj;
                if (StringUtil.contains(result, "true"))
                {
                    AppDetailActivity.launch(MainActivity.this, (Long) (info.mObject),
                            null);
                }
            }
            else if (REQUST_ID_MYMEAAGE_LIST == id) {
                // Only a reply that parses updates unReadNum; otherwise the previous count stays.
                AskMsgListWrapper wrapper = ApiResponse.getMyMsgList((String)obj);
                if (null != wrapper) {
                    unReadNum = wrapper.mUnread;
                }
            }

        }

        @Override
        public void onCacheFailed(int id, RequestInfo request, CacheException e) {
            // Only this id has failure handling. A failed check still opens the detail page, so
            // the user reaches it either way, and failures of other requests are dropped.
            if (id == REQUEST_ID_CHECK_ANDROID_APP)
            {
                AppDetailActivity.launch(MainActivity.this, (Long) request.mObject,
                        null);
            }
        }

    };

    /**
     * 更新Update_Num的广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Compared with equals on getAction, so an intent with no action would throw here.
            if (intent.getAction().equals("liqu.intent.action.UPDATE_NUM_CHANGE")) {
                int num = intent.getIntExtra("num", 0);
                // Helper.updateNum is updated even when the manager fragment is not added, so it
                // can read the count later.
                Helper.updateNum = num;
                if (myFragment != null && myFragment.isAdded()) {
                    myFragment.setUpdateNum(num);
                }
                if (num > 0) {
                    home_port_layout.setVisibility(View.VISIBLE);
                    homeport.setText(String.valueOf(num));
                } else {
                    home_port_layout.setVisibility(View.GONE);
                }

            } else if (intent.getAction().equals(
                    "liqu.intent.action.change.night.model")) {
                // A night-mode change broadcast closes this activity.
                finish();
            }else if(intent.getAction().equals("liqu.intent.action.install.apk.error")){
                if(MainActivity.this != null){
                    // Setting the stored version to -1 takes setupClientUpdateData to its else
                    // branch for any installed version code of -1 or more. A check time of -1
                    // makes now > -1 + 86400000 true, so a fresh client-update request is
                    // registered.
                    PreferenceManager.getInstance(MainActivity.this)
                            .putSharedInt("client_update_version_code", -1);
                    PreferenceManager.getInstance(MainActivity.this)
                            .putSharedLong("client_update_checktime", -1L);
                    setupClientUpdateData();
                }
            }

        }

    };
    /**
     * Delay in milliseconds between attempts to show the upgrade popup while no laid-out anchor
     * view exists.
     */
    private int popupRetryDelay = 5;

    private void registerIntentReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("liqu.intent.action.UPDATE_NUM_CHANGE");
        filter.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
        filter.addAction("liqu.intent.action.APK_PACKAGE_UNINSTALLED");
        filter.addAction("liqu.intent.action.change.night.model");
        filter.addAction("liqu.intent.action.install.apk.error");
        // Registered with the local manager, so only broadcasts sent through LocalBroadcastManager
        // in this process arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                filter);
    }

    private void unregisterIntentReceiver() {
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(mReceiver);
    }

    /**
     * Runs on a worker thread because it hashes APK files. For each installed app it appends
     * "package|fileMD5|offeredVersion|installedVersion", with entries separated by commas; for
     * example "com.a|<md5>|12|10". Apps that are not installed are skipped, and an exception is
     * logged before moving on to the next app.
     */
    private void requestPatchList(final List<App> list) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                StringBuffer sb = new StringBuffer();
                for (App app : list) {
                    try {
                        String filePath = null;
                        App installedApp = ApkUtil.getInstalledApp(MainActivity.this,
                                app.mPackageName, true, false, false);
                        if (installedApp == null) {
                            continue;
                        }
                        filePath = installedApp.mFilePath;
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(app.mPackageName);
                        sb.append("|");
                        sb.append(MD5.getFileMD5(new File(filePath)));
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
            protected void onPostExecute(String result) {
                // An empty string, meaning none of the apps is installed, sends no patch request.
                if (result.length() > 0) {
                    RequestInfo request = ApiRequest.getPatchListRequest(result);
                    CacheManager.getInstance(MainActivity.this).register(
                            REQUEST_ID_PATCH_LIST, request, mOnCacheListener);
                }
            }

        }.execute();

    }

    private void setupClientUpdateData() {
        final int updateVersionCode = PreferenceManager.getInstance(MainActivity.this)
                .getSharedInt("client_update_version_code", -1);
        final int currVersionCode = ApkUtil.getVersionCode(MainActivity.this);
        // A stored version above the installed one means an earlier check already found an
        // upgrade, so it is shown from preferences without a network call.
        if (updateVersionCode > currVersionCode)
        {
            new AsyncTask<Void, Void, Boolean>() {

                @SuppressWarnings("deprecation")
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean forceUpdate = PreferenceManager.getInstance(
                            MainActivity.this).getSharedBoolean(
                            "client_update_force", false);
                    DatabaseHelper db = new DatabaseHelper(MainActivity.this);
                    Map<String, IgnoreUpdate> map = db
                            .getIgnoreUpdateMap(MarketConstants.PACKAGE_NAME);
                    IgnoreUpdate ignoreUpdate = map
                            .get(MarketConstants.PACKAGE_NAME);
                    // The user ignored exactly this version, so nothing is shown.
                    if (ignoreUpdate != null) {
                        if (updateVersionCode == ignoreUpdate.mVersionCode) {
                            return false;
                        }
                    }

                    // A download of this client that is running, queued or paused suppresses the
                    // popup.
                    PackageInfos pkgInfo = PackageInfos.getPackageInfo(
                            getContentResolver(), MarketConstants.PACKAGE_NAME);
                    if (pkgInfo != null) {
                        int downloadState = pkgInfo
                                .getDownloadState(MainActivity.this);
                        boolean isRunning = DownloadManager
                                .isDownloadRunning(downloadState);
                        boolean isQueue = DownloadManager
                                .isDownloadQueue(downloadState);
                        boolean isPause = DownloadManager
                                .isDownloadPause(downloadState);
                        if (isRunning || isQueue || isPause) {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result)
                {
                    if (result)
                    {
                        // Missing keys fall back to an empty URL and message, no force flag and
                        // version 0.
                        updateInfo = new Update();
                        updateInfo.mDownloadUrl = PreferenceManager.getInstance(MainActivity.this).getSharedString("client_update_url", "");
                        updateInfo.mForceUpdate = PreferenceManager.getInstance(MainActivity.this).getSharedBoolean("client_update_force", false);
                        updateInfo.mVersionCode = PreferenceManager.getInstance(MainActivity.this).getSharedInt("client_update_version_code", 0);
                        updateInfo.mMessage = PreferenceManager.getInstance(MainActivity.this).getSharedString("client_update_message", "");
                        // Kept in a field, unlike the popup built in mOnCacheListener, which lives
                        // only in its runnable.
                        updatePopwindow = new UpdatePopwindow(MainActivity.this, updateInfo);
                        updatePopwindow.setAttribute();
                        updatePopwindow.initView();

                        Runnable r = new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // Re-posts itself every popupRetryDelay (5 ms) until the current
                                // activity's main view has a non-zero size. A popup anchored to a
                                // view that is not laid out yet cannot be placed.
                                View view = MyActivityManager.getInstance().getCurrentActivity().findViewById(R.id.main);
                                if (view != null && view.getWidth() > 0 && view.getHeight() > 0)
                                {
                                    updatePopwindow.showAtLocation(view,
                                            Gravity.CENTER, 0, 0);
                                    mHandler.removeCallbacks(this);
                                }
                                else
                                {
                                    mHandler.postDelayed(this, popupRetryDelay);
                                }
                            }
                        };
                        mHandler.post(r);

                    }
                }
            }.execute();
        }
        else
        {
            // No pending stored upgrade, so a network check is made if the last check is more than
            // a day old.
            if (isNeedToCheckClientUpdate())
            {
                RequestInfo request = ApiRequest.getClientUpdateRequest();
                CacheManager.getInstance(MainActivity.this).register(
                        REQUEST_ID_CLIENT_UPDATE, request, mOnCacheListener);
            }
        }
    }

    /** 客户端升级频率控制 **/
    private boolean isNeedToCheckClientUpdate()
    {
        // The default of -1 makes now > 86399999 true, so a first run always checks. After a check
        // stored at time T, the next check waits until T + 86400000 ms.
        PreferenceManager pm = PreferenceManager.getInstance(MainActivity.this);
        long lastCheckTime = pm.getSharedLong(
                "client_update_checktime", -1l);
        return System.currentTimeMillis() > lastCheckTime
                + 86400000L;
    }

    /**
     * The changed flag is not read. The activity is always restarted with nightMode true, which
     * makes setupViews open the Manager tab, and this instance finishes after the custom
     * transition is set.
     */
    @Override
    public void isChange(boolean changed)
    {
        // 切换夜览
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("nightMode", true);
        startActivity(intent);
        this.overridePendingTransition(R.anim.start_anim, R.anim.out_anim);
        finish();
    }
}
