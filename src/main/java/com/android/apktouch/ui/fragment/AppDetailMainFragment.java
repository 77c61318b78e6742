/*
 * Shows one market app's detail page: the app is looked up by id, or by package name when no
 * positive id is given, through the cache manager, and the parsed AppDetail drives the header, a
 * child AppDetailFragment and a download button. Requests and results meet in onCacheSuccess and
 * onCacheFailed, keyed by request id. Only after the detail arrives is a second request made for
 * related apps, which fill a three-column grid. Local broadcasts about downloads and installs
 * refresh the button and the grid between onResume and onPause. Scrolling fades in the title bar.
 */
package com.android.apktouch.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqu.market.model.App;
import android.liqu.market.model.AppDetail;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.IItem;
import android.liqucn.util.DateUtil;
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.R;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.activity.BaseActivity;
import com.android.apktouch.ui.activity.SearchActivity;
import com.android.apktouch.ui.adapter.NecessaryAdapter;
import com.android.apktouch.ui.util.AnalysisUtil;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.ui.util.ProgressTextDownloadHelper;
import com.android.apktouch.ui.util.UIConstants;
import com.android.apktouch.ui.view.MyRatingBar;
import com.android.apktouch.ui.view.MyScrollView;
import com.android.apktouch.ui.view.TextProgressBar;
import com.android.apktouch.util.GlobalUtil;
import com.android.apktouch.util.ImageLoaderHelper;
import com.android.apktouch.util.ImageUtil;
import com.android.apktouch.util.MyConvert;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AppDetailMainFragment extends BaseFragment implements MyScrollView.OnScrollListener, View.OnClickListener {
    public static final String URL_DELAY = "http://delay.url";

    private static final int REQUEST_ID_APP_DETAIL = 1;

    private long mAppId;
    /**
     * Used only when mAppId is not positive; setupData then looks the app up by this name.
     */
    private String mPackageName;//次优
    /**
     * When set, it must be a decimal integer string, because onCacheSuccess parses it with
     * Integer.parseInt, which throws otherwise; it replaces the server's version code.
     */
    private String mVersionCode;// 可选的
    private String mVersionName;
    private String mDownloadUrl;
    private String mSize;
    private String mPublish_date;
    /**
     * Defaults to 1; the value 2 makes setupAppDetailBasic skip the blurred background, the title
     * bar alpha reset and the icon.
     */
    private int mViewType;
    /**
     * When true, the download is started automatically once the detail has loaded; see
     * setupAppDetail.
     */
    private boolean isHighDown = false;
    /** The user's Wi-Fi-only setting while extra_is_highdown has it off, given back at onDestroy. */
    private Boolean mDownloadInWifi;

    private View mTitleBar;
    private MyScrollView mAppBaseScroll;
    private ImageView mImgView;
    private TextView mTitle;
    private ImageView mShareBtn;
    private ImageView mSearchBtn;
    private ImageView mBackLeft;
    private MyRatingBar mRatingBar;

    private AppDetailFragment mDetailFragment;
    private View mRootView;
    private View mButtonRootView;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    private Button mDownloadButton;
    private TextProgressBar mDownloadProgressBar;
    private ProgressTextDownloadHelper mDownloadHelper;

    private LinearLayout mAppDetailbasic;

    /**
     * 0 until setupAppDetailBasic has applied the blurred background for the current view
     * hierarchy, then 1.
     */
    private int mBlurState = 0;

    private AppDetail mAppDetail;

    private GridView appgrid;
    private NecessaryAdapter mAdapter;


    /**
     * The same list instance is handed to mAdapter, so the grid reflects it after clear or addAll
     * plus notifyDataSetChanged.
     */
    protected List<IItem> mAppList;
    /**
     * The URI of the latest related-apps request; list responses for any other URI are ignored.
     */
    protected String mCurrentRequestUrl;
    private String mUrl;
    protected String mMoreUrl;
    private RequestInfo mCustomeRequestInfo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadFromArguments();
        // loadFromArguments gives mAppId the default -1 when the id is absent, so this closes the
        // page when the app can be found neither by id nor by package name.
        if (mAppId == -1 && TextUtils.isEmpty(mPackageName)) {
            getActivity().finish();
            return;
        }
    }

    private void loadFromArguments() {
        if (getArguments() == null)
            return;

        mAppId = getArguments().getLong("extra_id", -1L);
        mPackageName = getArguments().getString("extra_package_name");
        mVersionCode = getArguments().getString("extra_version_code");
        mVersionName = getArguments().getString("versionname");
        mPublish_date = getArguments().getString("extra_data");
        mSize = getArguments().getString("extra_file");
        mDownloadUrl = getArguments().getString("extra_url");
        mViewType = getArguments().getInt("extra_view_type", 1);
        isHighDown = getArguments().getBoolean("extra_is_highdown", false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This only registers the request. The detail comes back through onCacheSuccess or
        // onCacheFailed, and mDownloadHelper is created there.
        setupData();
        if (mDownloadHelper != null) {
            mDownloadHelper.registerDownloadObserver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDownloadHelper != null) {
            mDownloadHelper.unregisterDownloadObserver();
        }
        // Non-null only if setupAppDetail switched the Wi-Fi-only setting off; the user's saved
        // value is written back here.
        if (mDownloadInWifi != null) {
            getSettings().setDownloadInWifi(mDownloadInWifi);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_app_detail_main, null);
        setupViews(inflater, mRootView);
        return mRootView;
    }


    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        // A new view hierarchy needs its blurred background again, so the flag is reset before
        // setupAppDetailBasic runs.
        mBlurState = 0;
        View v = rootView;
        fragmentManager = getChildFragmentManager();

        mBackLeft = (ImageView) v.findViewById(R.id.back_left);
        mTitle = (TextView) v.findViewById(R.id.title_txt);
        mTitle.setVisibility(View.INVISIBLE);
        mShareBtn = (ImageView) v.findViewById(R.id.title_share_button);
        mSearchBtn = (ImageView) v.findViewById(R.id.set_confirm);

        mBackLeft.setOnClickListener(this);
        mTitle.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mSearchBtn.setOnClickListener(this);

        mTitle.setText(getActivity().getIntent().getStringExtra("extra_title"));

        mAppBaseScroll = (MyScrollView) v.findViewById(R.id.app_detail_basic_root);
        mAppBaseScroll.setOnScrollListener(this);
        mButtonRootView = v.findViewById(R.id.button_root);
        mDownloadButton = (Button) v.findViewById(R.id.app_download_button);
        mDownloadProgressBar = (TextProgressBar) v.findViewById(R.id.app_download_progressbar);
        mImgView = (ImageView) v.findViewById(R.id.imgView);

        mAppDetailbasic = (LinearLayout) v.findViewById(R.id.app_detail_basic);
        mTitleBar = mRootView.findViewById(R.id.titlebar_viewstub);


        // Built from mAppId as loaded from arguments, before the detail is known. It is requested
        // only after the detail succeeds.
        mUrl = "http://appserver.market.example/"
                + "request_v3.php?op=get_relate_apps&index_id=" + mAppId;


        mRatingBar = (MyRatingBar) mRootView.findViewById(R.id.ratingBar);

        appgrid = (GridView) v.findViewById(R.id.grid_necessary);
        mAppList = new ArrayList<IItem>();
        mAdapter = new NecessaryAdapter(getActivity(), mAppList, true);
        appgrid.setAdapter(mAdapter);
        appgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                App app = (App) parent.getAdapter().getItem(position);
                // A tap opens another detail page for the tapped related app, by its id.
                Helper.startAppDetailActivity(getActivity(), app.mId, app.mName);
            }
        });
        changeLoadingViewState(false);
    }

    @Override
    protected void setupData() {
        // An id of 0 or below falls back to the package-name lookup. Both use
        // REQUEST_ID_APP_DETAIL, so onCacheSuccess handles them the same way.
        if (mAppId > 0) {
            getCacheManager().register(REQUEST_ID_APP_DETAIL,
                    ApiRequest.getAppDetailRequest(MarketApplication.getInstance(), mAppId), this);
        } else {
            getCacheManager().register(REQUEST_ID_APP_DETAIL,
                    ApiRequest.getAppDetailRequest(MarketApplication.getInstance(), mPackageName), this);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // mDownloadHelper is tied to mAppDetail, so the button state is only refreshed once a
        // detail has loaded.
        if (mAppDetail != null) {
            if (mDownloadHelper != null) {
                mDownloadHelper.setupButtonStatus();
            }
        }
        // Paired with unregisterIntentReceivers in onPause, so the receivers only act while the
        // page is in the foreground.
        registerIntentReceivers();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }


    @Override
    public void onPause() {
        super.onPause();
        unregisterIntentReceivers();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    private BroadcastReceiver mBaseAppListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // A finished download changes the button only when a detail and its helper exist;
            // install results need only the helper.
            if (TextUtils.equals(action, "liqu.intent.action.DOWNLOAD_FINISH")) {
                if (mAppDetail != null && mDownloadHelper != null) {
                    mDownloadHelper.setupButtonStatus();
                }
            }

            if (TextUtils.equals(action, "liqu.intent.action.APK_PACKAGE_INSTALLED")
                    || TextUtils.equals(action, "liqu.intent.action.APK_PACKAGE_INSTALL_FAIL")) {
                if (mDownloadHelper != null) {
                    mDownloadHelper.setupButtonStatus();
                }
            }
        }
    };

    private void registerIntentReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("liqu.intent.action.DOWNLOAD_FINISH");
        intentFilter.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
        intentFilter.addAction("liqu.intent.action.APK_PACKAGE_INSTALL_FAIL");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);

        // Refreshes the related-apps grid on every install, uninstall and download change, so the
        // state of each item's entry is redrawn.
        intentFilter = new IntentFilter();
        intentFilter.addAction("liqu.intent.action.APK_INSTALLING");
        intentFilter.addAction("liqu.intent.action.APK_UNINSTALLING");
        intentFilter.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
        intentFilter.addAction("liqu.intent.action.APK_PACKAGE_INSTALL_FAIL");
        intentFilter.addAction("liqu.intent.action.APK_PACKAGE_UNINSTALLED");
        intentFilter.addAction("liqu.intent.action.DOWNLOAD_FINISH");
        getLocalBroadcastManager().registerReceiver(mBaseAppListReceiver, intentFilter);
    }


    private void unregisterIntentReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBaseAppListReceiver);
    }


    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object data) {
        if (requestId == REQUEST_ID_APP_DETAIL) {
            changeLoadingViewState(true);

            // A null parse shows the data-error view and skips the rest; no related-apps request
            // is made then.
            mAppDetail = ApiResponse.getAppDetail((String) data);
            if (mAppDetail == null) {
                changeDataErrorViewState(false);
            } else {
                FragmentActivity activity = getActivity();

                // Values passed in the arguments win over the server's for version code, version
                // name, download URL and size, before anything is displayed or handed to the
                // helper.
                if (mVersionCode != null) {
                    mAppDetail.mVersionCode = Integer.parseInt(mVersionCode);
                }

                if (mVersionName != null) {
                    mAppDetail.mVersionName = mVersionName;
                }

                if (mDownloadUrl != null) {
                    mAppDetail.mDownloadUrl = mDownloadUrl;
                }

                if (mSize != null) {
                    mAppDetail.mSizeText = mSize;
                }

                if (activity != null) {
                    ((AppDetailActivity) activity).setAppDetail(mAppDetail);
                }

                // Runs before the related-apps request, so the page and download button are ready
                // first.
                setupAppDetail();
                AnalysisUtil.analysis(getCacheManager(), mAppDetail.mAnalyticsRequestUrl);

                // The related apps are asked for once the detail is shown.
                RequestInfo relateRequest = ApiRequest.getAppListRequest(mUrl, null);
                // Stored so a late response for an earlier URL is dropped by the URI check below.
                mCurrentRequestUrl = relateRequest.mUri;
                getCacheManager().register(UIConstants.REQUEST_ID_LIST, relateRequest, this);
            }
        } else if (requestId == UIConstants.REQUEST_ID_LIST) {
            if (!StringUtil.equals(mCurrentRequestUrl, requestInfo.mUri)) {
                return;
            }

            // mAppList has just been cleared, so a null parse always returns here, and a non-empty
            // result replaces the grid contents. Both branches below do the same: add the items,
            // notify the adapter, then resize the grid.
            mAppList.clear();
            AppListWrapper list = ApiResponse.getAppList((String) data);

            if (list == null && mAppList.size() == 0) {
                return;
            }

            if (mAppList.size() == 0) {
                if (list.mAppList != null && list.mAppList.size() > 0) {
                    mAppList.addAll(list.mAppList);
                    mAdapter.notifyDataSetChanged();
                    setListViewHeight(mAdapter);
                }
            } else {
                if (list.mAppList != null && list.mAppList.size() > 0) {
                    mAppList.addAll(list.mAppList);
                    mAdapter.notifyDataSetChanged();
                    setListViewHeight(mAdapter);
                }

            }
        } else {
            super.onCacheSuccess(requestId, requestInfo, data);
        }
    }

    /**
     * Sizes the grid to show every row, assuming each item is as tall as the first. measure(0, 0)
     * passes an UNSPECIFIED spec, so the item reports its natural height. With a 200px item and 7
     * apps, 7 % 3 = 1 gives 200 × (2 + 1) = 600; with 6 apps, 200 × 6 / 3 = 400. Then 72dp is
     * added. It is only called after a non-empty list was added, so item 0 exists.
     */
    private void setListViewHeight(NecessaryAdapter adapter) {
        int totalHeight = 0;
        int count = adapter.getCount();
        View listItem = adapter.getView(0, null, appgrid);
        listItem.measure(0, 0);
        // three items per row
        if (count % 3 > 0) {
            totalHeight = listItem.getMeasuredHeight() * (count / 3 + 1);
        } else {
            totalHeight = listItem.getMeasuredHeight() * count / 3;
        }

        totalHeight = totalHeight + MyConvert.dp2px(72f);
        ViewGroup.LayoutParams params = appgrid.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = totalHeight;
        appgrid.setLayoutParams(params);
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException exception) {
        if (requestId == REQUEST_ID_APP_DETAIL) {
            // Only an app that does not exist closes the page; any other failure for the detail
            // shows the error view and keeps the page open.
            if (exception.getErrorCode() == CacheException.ERROR_CODE_APP_NOT_EXISTS) {
                // 商城根本没有这个商品
                GlobalUtil.shortToast(getActivity(), R.string.toast_app_not_exists);

                getActivity().finish();
            } else {
                changeErrorViewState(false);
            }
        } else if (requestId == UIConstants.REQUEST_ID_LIST) {
            mAppList.size();
        } else {
            super.onCacheFailed(requestId, requestInfo, exception);
        }
    }

    private void setupAppDetail() {
        setupViewPager();
        setupAppDetailBasic();
        mButtonRootView.setVisibility(View.VISIBLE);


        // The old helper is released before a new one is bound, so only one helper drives the
        // shared button and progress bar.
        if (mDownloadHelper != null) {
            mDownloadHelper.release();
            mDownloadHelper = null;
        }
        mDownloadHelper = new ProgressTextDownloadHelper(getActivity(), mAppDetail, mDownloadProgressBar, mDownloadButton,
                new ProgressTextDownloadHelper.OnDownloadButtonClickListener() {

                    @Override
                    public void onClick(int downloadStatus) {
                    }
                });
        mDownloadHelper.setupButtonStatus();
        if (getActivity() != null) {
            ((AppDetailActivity) getActivity()).setAppDetail(mAppDetail);
        }


        // With extra_is_highdown, the Wi-Fi-only setting is turned off before the download is
        // started automatically, and the user's own setting is given back when this page goes.
        if (isHighDown) {
            // The user's own value is saved only the first time, so a second load cannot overwrite
            // it with the false set just below.
            if (mDownloadInWifi == null) {
                mDownloadInWifi = getSettings().isDownloadInWifi();
            }
            getSettings().setDownloadInWifi(false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // performClick goes through the button's own listener, which the helper is
                    // expected to have set in setupButtonStatus.
                    mDownloadButton.performClick();
                }
            });
        }
    }

    private void setupViewPager() {
        // A new AppDetailFragment replaces any earlier one in R.id.app_detail on each load,
        // carrying the detail and the view type in its arguments.
        transaction = fragmentManager.beginTransaction();

        mDetailFragment = new AppDetailFragment();
        Intent intent = new Intent();
        intent.putExtra("extra_data", mAppDetail);
        intent.putExtra("extra_view_type", mViewType);
        mDetailFragment.setArguments(BaseActivity.intentToFragmentArguments(intent));
        transaction.replace(R.id.app_detail, mDetailFragment).commit();
    }

    private void setupAppDetailBasic() {
        if (mAppDetail != null && getActivity() != null) {
            ((TextView) mRootView.findViewById(R.id.name_text)).setText(mAppDetail.mName);
            ((TextView) mRootView.findViewById(R.id.date_text)).setText(DateUtil.format(mAppDetail.mDate * 1000L, "yyyy-MM-dd"));
            ((TextView) mRootView.findViewById(R.id.version_text)).setText(mAppDetail.mVersionName);
            ((TextView) mRootView.findViewById(R.id.size_text)).setText(mAppDetail.mSizeText);
            // mHot must contain '%', or indexOf gives -1 and substring throws. For "80%", 80 ×
            // 0.05 gives a rating of 4.0, so 100% maps to 5.
            mRatingBar.setRating(Float.parseFloat(mAppDetail.mHot.substring(0, mAppDetail.mHot.indexOf("%"))) * 0.05f);
        }

        // Type 2 pages stop here, so mBlurState stays unchanged for them.
        if (mViewType == 2)
            return;
        // The blurred background is set only once per view hierarchy. setupViews resets mBlurState to 0
        // and the end of this method sets it to 1.
        if (mBlurState == 0) {
            ImageUtil.setViewBlur(getActivity(), mAppDetail.mIconUrl, R.drawable.progressbar_list_process, mImgView);
        }
        // The title bar starts fully transparent; onScroll raises its alpha.
        mTitleBar.getBackground().mutate().setAlpha(0);
        ImageView iconView = (ImageView) mRootView.findViewById(R.id.icon_image);
        ImageLoaderHelper.displayListImage(mAppDetail.mIconUrl, iconView, null);
        mBlurState = 1;
    }


    @Override
    public View[] getContentViews() {
        return new View[]{mAppBaseScroll};
    }


    @Override
    public void onScroll(int l) {
        if (mAppDetailbasic == null || mTitleBar == null) {
            return;
        }
        // fade in the title bar as the basic info block scrolls above the screen top
        int[] location = new int[2];
        mAppDetailbasic.getLocationOnScreen(location);
        // y is the screen top of the basic-info block; at 0 or above it is still fully visible, so
        // the bar stays clear.
        int y = location[1];
        if (y >= 0) {
            mTitle.setVisibility(View.INVISIBLE);
            mTitleBar.getBackground().mutate().setAlpha(0);
        } else {
            // The scrolled distance is turned into a percentage of 50dp with integer division,
            // then scaled by 2.55. At density 3, 50dp is 150px, so y = -120 gives 80% and an alpha
            // of 204, which also shows the title. The alpha is capped at 250, and the title
            // appears from 64% (alpha 163).
            int alpha = (int) (Math.abs(y * 100 / MyConvert.dp2px(50f)) * 2.55);
            mTitleBar.getBackground().mutate().setAlpha(alpha > 250 ? 250 : alpha);
            if (alpha > 160) {
                mTitle.setVisibility(View.VISIBLE);
            } else {
                mTitle.setVisibility(View.INVISIBLE);
            }

        }


    }

    @Override
    public void onClick(View v) {
        // The ids match the views wired in setupViews; the title text has a listener but no case
        // here, so tapping it does nothing.
        switch (v.getId()) {
            case R.id.back_left:
                getActivity().onBackPressed();
                break;
            case R.id.title_share_button:
                ((AppDetailActivity) getActivity()).onShareClick();
                break;
            case R.id.set_confirm:

                GlobalUtil.startActivity(getActivity(), SearchActivity.class);
                break;
        }
    }

}
