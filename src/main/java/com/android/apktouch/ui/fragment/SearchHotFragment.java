/*
 * Two sources fill the page independently: hot keywords come through the cache manager and become
 * tappable views in a FlowLayout header, while up to 10 history entries are read from the database
 * in an AsyncTask. The two AtomicBoolean flags let whichever source finishes second switch the
 * loading view off, so the page leaves its loading state only after both are done, whether the hot
 * request succeeded or failed. The footer button clears the history and reloads it, while
 * insertHistory only writes an entry and leaves the shown list unchanged.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.liqu.market.model.SearchHistory;
import android.liqu.market.model.SearchHot;
import android.liqu.market.model.SearchKeyword;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.market.view.FlowLayout;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.ui.activity.SearchActivity;
import com.android.apktouch.ui.adapter.SearchHistoryAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Search start page showing the hot words above the recent search history with a clear-all
 * footer. Taps run a search in the hosting SearchActivity.
 */
@SuppressLint("InflateParams")
public class SearchHotFragment extends BaseListFragment {

    private View mRootView;
    /**
     * Wraps mHistoryList itself, so the list is refilled in place rather than replaced.
     */
    private BaseAdapter<SearchHistory> mAdapter;
    private View mClearAllHistoryButton;
    private FlowLayout mHotLayout;

    private DatabaseHelper mDatabaseHelper;
    private List<SearchHistory> mHistoryList;

    /**
     * Each flag is set once its source finishes; each finishing path checks the other flag before
     * ending the loading state.
     */
    private AtomicBoolean hotLoaded = new AtomicBoolean(false);
    private AtomicBoolean historyLoaded = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDatabaseHelper = new DatabaseHelper(getActivity());
        mHistoryList = new ArrayList<>();
        mAdapter = new SearchHistoryAdapter(getActivity(), mHistoryList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list, null);
        setupViews(inflater, mRootView);
        return mRootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        View clearView = inflater.inflate(R.layout.search_history_clear_item, null);
        mClearAllHistoryButton = clearView.findViewById(R.id.clear_hack);
        mClearAllHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is reloaded from the database afterwards, which also hides the clear
                // button once the history is empty.
                mDatabaseHelper.removeAllFromSearchHistory();
                loadHistoryData();
            }
        });
        // The hot words stand above the history.
        mHotLayout = new FlowLayout(getActivity(), null);
        // Header and footers are added before setAdapter and are not selectable, so taps reach
        // onItemClick only for history rows.
        getListView().addHeaderView(mHotLayout, null, false);
        getListView().addFooterView(clearView, null, false);
        getListView().addFooterView(inflater.inflate(R.layout.include_list_space, null), null, false);
        getListView().setAdapter(mAdapter);

        // No paging happens here, so the list goes straight to its finished state.
        getListView().performLoadFinish(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter of the list view skips the header. The cast requires the host to be
                // SearchActivity.
                SearchHistory searchHistory = (SearchHistory) parent.getAdapter().getItem(position);
                ((SearchActivity) view.getContext()).performSearch(searchHistory.mText);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Request id 1; onCacheSuccess and onCacheFailed ignore the id, so any response is treated
        // as the hot-word answer.
        getCacheManager().register(1, ApiRequest.getSearchHotRequest(), this);
        loadHistoryData();
    }

    @Override
    public void onCacheSuccess(int id, RequestInfo requestInfo, Object data) {
        // A null parse result or missing keyword list leaves the header empty but still counts as
        // loaded.
        SearchHot searchHot = ApiResponse.getSearchHot((String) data);
        if (searchHot != null && searchHot.mKeywords != null) {
            setSearchHotItem(mHotLayout, searchHot.mKeywords);
        }
        setHotLoaded();
    }

    /** Without hot words the page shows the history alone. */
    @Override
    public void onCacheFailed(int id, RequestInfo requestInfo, CacheException exception) {
        setHotLoaded();
    }

    private void setHotLoaded() {
        hotLoaded.set(true);
        if (historyLoaded.get()) changeLoadingViewState(true);
    }

    public void loadHistoryData() {
        new AsyncTask<Void, Void, ArrayList<SearchHistory>>() {

            @Override
            protected ArrayList<SearchHistory> doInBackground(Void... params) {
                // Only the 10 entries returned by the helper are shown.
                return mDatabaseHelper.getSearchHistoryList(10);
            }

            @Override
            protected void onPostExecute(ArrayList<SearchHistory> result) {
                // Cleared and refilled rather than replaced because the adapter keeps a reference
                // to this same list.
                synchronized (mHistoryList) {
                    mHistoryList.clear();
                    if (result != null) mHistoryList.addAll(result);
                }
                if (mHistoryList.isEmpty()) {
                    mClearAllHistoryButton.setVisibility(View.GONE);
                } else {
                    mClearAllHistoryButton.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
                // Set before reading hotLoaded, so if the hot request already finished, this path
                // ends the loading state.
                historyLoaded.set(true);
                if (hotLoaded.get()) changeLoadingViewState(true);
            }

        }.execute();
    }

    private void setSearchHotItem(FlowLayout flowlayout, List<SearchKeyword> searchHot) {
        // 添加View，监听用户点击事件
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set in the loop below carries the keyword, so one listener serves every
                // keyword view.
                SearchKeyword searchKeyword = (SearchKeyword) v.getTag();
                ((SearchActivity) v.getContext()).performSearch(searchKeyword.mText);
            }
        };

        // Old keyword views are removed first, so a second response replaces the header rather
        // than adding to it.
        flowlayout.removeAllViews();
        for (SearchKeyword searchKeyword : searchHot) {
            View group = LayoutInflater.from(getActivity()).inflate(R.layout.search_hot_keyword, null);
            group.setOnClickListener(clickListener);
            group.setTag(searchKeyword);
            TextView text = (TextView) group.findViewById(R.id.text);
            text.setText(searchKeyword.mText);
            flowlayout.addView(group);
        }
    }

    @Override
    public ArrayAdapter getAdapter() {
        return mAdapter;
    }

    public void insertHistory(String history) {
        SearchHistory searchHistory = new SearchHistory();
        searchHistory.mText = history;
        // The shown list is not refreshed here; the entry appears on the next loadHistoryData
        // call.
        mDatabaseHelper.addToSearchHistory(searchHistory);
    }

    public void show() {
        // show and hide toggle the whole root view through the base class.
        changeViewState(View.VISIBLE, mRootView);
    }

    public void hide() {
        changeViewState(View.GONE, mRootView);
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
}
