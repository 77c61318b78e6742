/*
 * A ViewPager with a tab strip holds one AppListFragment tab for app search, driven by keywords
 * passed to performSearch. Each search sends a request tagged with its keyword, and a response
 * reaches the tab only if that tag still equals mKeyword, so answers to earlier searches are not
 * forwarded. On success the tab gets a rebuilt URL, a cleared list and reset paging so its own
 * paging continues from the new search. onCreateView runs setupViews before initFragment, which
 * uses mViewPager and tabStrip, then hides the root.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.apktouch.R;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.ui.activity.BaseActivity;
import com.android.apktouch.ui.adapter.BasePagerAdapter;
import com.android.apktouch.ui.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class SearchResultFragment extends BaseFragment {

    BasePagerAdapter adapter;
    private View mRootView;
    /**
     * One title, added in setupViews, matching the single tab built in initFragment.
     */
    private List<String> titles = new ArrayList<>();
    List<Fragment> fragments;
    public static final int REQUEST_APPS = 1;
    public static final int REQUEST_ARTICLES = 2;

    public static final String SEARCH_APPS = "apps";
    public static final String SEARCH_ARTICLES = "articles";
    /**
     * The only tab; responses are forwarded to it, so it must exist before any search response
     * arrives.
     */
    AppListFragment appListFragment = null;
    private String mKeyword;
    private ViewPager mViewPager;
    private PagerSlidingTabStrip tabStrip;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_search, null);
        setupViews(inflater, mRootView);
        initFragment();
        hide();
        return mRootView;
    }


    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        titles.add("应用");
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager_search);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.viewpager_search_tab);


    }

    public void performSearch(String keyword) {
        changeLoadingViewState(false);

        // Stored before setupData, which reads it and tags the request with it.
        mKeyword = keyword;

        setupData();

        changeLoadingViewState(false);
    }

    private void initFragment() {
        fragments = new ArrayList<>();
        appListFragment = new AppListFragment();
        Intent intent = new Intent();
        // Starting URL for the tab; replaced with the keyword URL once a search response arrives.
        intent.putExtra("extra_url", "http://api.appstore.example/request_v3.php?op=app_search");

        intent.putExtra("extra_show_summary", true);
        intent.putExtra("extra_view_padding", new Rect(0, -1, 0, -1));
        appListFragment.setArguments(BaseActivity.intentToFragmentArguments(intent));

        fragments.add(appListFragment);

        // Tab fragments are managed by the activity's fragment manager.
        adapter = new BasePagerAdapter(getActivity().getSupportFragmentManager(), fragments, titles);

        mViewPager.setAdapter(adapter);
        tabStrip.setViewPager(mViewPager);


    }

    public void show() {
        changeViewState(View.VISIBLE, mRootView);
    }

    public void hide() {
        changeViewState(View.GONE, mRootView);
    }

    @Override
    protected void setupData() {
        // No request is sent until a non-empty keyword is set.
        if (!StringUtil.isNotEmpty(mKeyword)) {
            return;
        }
        RequestInfo requestInfo = ApiRequest.getSearchRequest(mKeyword, null, SEARCH_APPS);
        // The keyword travels with the request so responses can be matched against the current
        // search.
        requestInfo.mObject = mKeyword;
        getCacheManager().register(REQUEST_APPS, requestInfo, this);

    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
        changeLoadingViewState(true);
        if (requestId == REQUEST_APPS) {
            if (StringUtil.equals((String) requestInfo.mObject, mKeyword)) {
                // The tab's URL is rebuilt with the encoded keyword and table flag, and its old
                // results are cleared and its paging restarted before the response is forwarded,
                // as the answer to the tab's current request.
                appListFragment.mUrl = requestInfo.mUri + "&" + "keywords=" + Uri.encode(mKeyword) + "&table_flag=" + SEARCH_APPS;
                appListFragment.clearList();
                appListFragment.mReachEnd = false;
                appListFragment.mCurrentRequestUrl = requestInfo.mUri;
                appListFragment.onCacheSuccess(requestId, requestInfo, response);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException exception) {
        changeLoadingViewState(true);
        if (requestId == REQUEST_APPS) {
            // On failure the tab gets the new URL and an empty list, but its end flag and current
            // request URL are left as they were.
            if (StringUtil.equals((String) requestInfo.mObject, mKeyword)) {
                appListFragment.mUrl = requestInfo.mUri + "&keywords=" + Uri.encode(mKeyword) + "&table_flag=" + SEARCH_APPS;
                appListFragment.clearList();
                appListFragment.onCacheFailed(requestId, requestInfo, exception);
            }

        }
        // This check ignores the request id, so the empty or error view follows any response that
        // matches the current keyword.
        if (StringUtil.equals((String) requestInfo.mObject, mKeyword)) {
            // A not-exists error shows the empty view; any other error goes to the base class
            // handling.
            if (exception.getErrorCode() == CacheException.ERROR_CODE_APP_NOT_EXISTS) {
                getEmptyView();
                changeEmptyViewState(false);
            } else {
                super.onCacheFailed(requestId, requestInfo, exception);
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public String getQuery() {
        // Null until the first search.
        return mKeyword;
    }


}
