/*
 * Shows a paged list of apps under an auto-playing image carousel. setupData sends at most one
 * page request at a time, guarded by mIsLoading and mReachEnd. onCacheSuccess appends the page,
 * refreshes the carousel when the response carries banners, and stores the next-page URL; an empty
 * next URL ends paging. onCreate must run before setupViews, which attaches the adapter built
 * there, and onActivityCreated starts the first load.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.liqu.market.model.App;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.Banners;
import android.liqu.market.model.IItem;
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.android.apktouch.R;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.adapter.AppListAdapter;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.ui.util.UIConstants;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.umeng.analytics.MobclickAgent;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Home recommend page: a banner header above a paged app list. Each page is fetched through the
 * cache manager as request type REQUEST_ID_LIST, and the URL for the next page comes from the previous
 * response.
 */
@SuppressLint("InflateParams")
public class RecommendFragment extends BaseAppListFragment implements OnBannerListener {

    private List<IItem> mAppList;
    /**
     * Banners of the latest response that had any; OnBannerClick indexes this list with the
     * carousel position, so it must keep the same order as list_path.
     */
    private List<Banners> mBanners;
    /**
     * Null asks for the first page; after that it holds the next-page URL from the last successful
     * response.
     */
    private String mMoreUrl;
    /**
     * Once true, setupData returns at once, so no further pages are requested.
     */
    private volatile boolean mReachEnd;
    /**
     * Set before a request is registered and cleared on every success or failure of
     * REQUEST_ID_LIST, which keeps a second page from being requested while one is pending.
     */
    private volatile boolean mIsLoading;
    private View mRootView;
    View adView;

    private Banner banner;
    private ArrayList<String> list_path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMoreUrl = null;
        mAppList = new ArrayList<IItem>();
        // The adapter holds mAppList itself, so later addAll calls followed by
        // notifyDataSetChanged show the new rows.
        mAdapter = new AppListAdapter(getActivity(), mAppList, mIconLoadCompleteListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_app_list, null);
        setupViews(inflater, mRootView);
        ((MainActivity) getActivity()).setTitle(getString(R.string.app_name));
        return mRootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        adView = inflater.inflate(R.layout.recommend_head_view, null);

         banner = (Banner) adView.findViewById(R.id.banner);

        list_path = new ArrayList<>();

        //设置样式
        banner.setBannerStyle(1);
        //设置图片加载器
        banner.setImageLoader(new MyLoader());
        //设置动画效果
        banner.setBannerAnimation(Transformer.Default);
        //设置轮播时间
        banner.setDelayTime(3000);
        //设置是否自动轮播
        banner.isAutoPlay(true);
        //设置指示器的位置
        banner.setIndicatorGravity(6);



        // Added before setAdapter and marked not selectable; item positions then count this
        // header, and the wrapping adapter used in onItemClick maps them back to the apps.
        getListView().addHeaderView(adView,null,false);

        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() is the header-aware adapter, so position needs no offset
                // here; every item is cast to App.
                App app = (App) parent.getAdapter().getItem(position);
                Helper.startAppDetailActivity(view.getContext(), app.mId, app.mName);
            }
        });

        changeLoadingViewState(false);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            ((MainActivity) getActivity()).setTitle(getString(R.string.app_name));
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    protected void setupData() {
        if (mReachEnd || mIsLoading) {
            return;
        }
        mIsLoading = true;

        getListView().performLoading();
        RequestInfo requestInfo = ApiRequest.getAppRecommendRequest(mMoreUrl);
        getCacheManager().register(UIConstants.REQUEST_ID_LIST, requestInfo, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupData();
    }

    @Override
    public void onCacheSuccess(int type, RequestInfo requestInfo, Object response) {
        // Only type REQUEST_ID_LIST belongs to this fragment; other types go to the base class.
        if (type == UIConstants.REQUEST_ID_LIST) {
            AppListWrapper info = ApiResponse.getAppList((String) response);

            // Banners are replaced only when a response carries at least one, so a page without
            // banners leaves the running carousel as it is; this check runs before the null check
            // on info and guards against null itself.
            if (info != null && info.mBanners!=null&&info.mBanners.size() >0){
                mBanners = info.mBanners;
                list_path.clear();
                for (Banners banner:mBanners){
                    list_path.add(banner.mImage);
                }
                banner.setImages(list_path)
                        .setOnBannerListener(this)
                        .start();
            }

            // A parse failure: with nothing shown yet the full error view appears, otherwise only
            // the list's load-error state, so pages already loaded stay visible.
            if (info == null) {
                if (mAppList.size() == 0) {
                    changeErrorViewState(false);
                } else {
                    getListView().performLoadError();
                }
                mIsLoading = false;
                return;
            }

            // First page: the loading view is switched off even when the page carries no apps;
            // later pages refresh the list only when they bring at least one app.
            if (mAppList.size() == 0) {
                if (info.mAppList != null) {
                    mAppList.addAll(info.mAppList);
                    mAdapter.notifyDataSetChanged();
                }
                changeLoadingViewState(true);
            } else if (info.mAppList != null && info.mAppList.size() > 0) {
                mAppList.addAll(info.mAppList);
                mAdapter.notifyDataSetChanged();
            }

            mIsLoading = false;
            mMoreUrl = info.mMoreUrl;

            // For example, a first response whose next URL is empty sets mReachEnd, so any later
            // setupData call returns without a request and the list shows its finished state.
            if (StringUtil.isEmpty(mMoreUrl)) {
                mReachEnd = true;
                getListView().performLoadFinish();
            }
        } else {
            super.onCacheSuccess(type, requestInfo, response);
        }
    }

    @Override
    public void onCacheFailed(int type, RequestInfo requestInfo, CacheException exception) {
        // Same split as a parse failure; mMoreUrl is left unchanged, so a retry asks for the same
        // page again.
        if (type == UIConstants.REQUEST_ID_LIST) {
            if (mAppList.size() == 0) {
                changeErrorViewState(false);
            } else {
                getListView().performLoadError();
            }
            mIsLoading = false;
        } else {
            super.onCacheFailed(type, requestInfo, exception);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    public void OnBannerClick(int position) {
        if (mBanners!=null&&mBanners.size() > 0){
            Helper.startAppDetailActivity(getActivity(), mBanners.get(position).mId, mBanners.get(position).mName);
        }

    }

    private class MyLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            //使用glide加载
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.bizhi_default)
                    .error(R.drawable.bizhi_default);

            // Loading with the application context ties the request to the application's lifetime
            // rather than the fragment's; the placeholder also shows when loading fails.
            Glide.with(context.getApplicationContext()).load((String) path).apply(options).into(imageView);
        }
    }



}
