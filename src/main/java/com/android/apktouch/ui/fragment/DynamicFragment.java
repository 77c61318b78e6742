/*
 * Shows a tab strip whose first tab, "All", holds a fixed app list fragment, while each further
 * tab holds an app list for one category from the category response. onCreateView adds the first
 * fragment to the child fragment manager at once. onActivityCreated then calls setupData, which
 * registers the category request, and onCacheSuccess appends the response's mDj entries and calls
 * initFragment to rebuild the titles, fragments and tab listener. Pull to refresh waits briefly
 * through the handler and runs setupData again. Child lists enable or disable the pull through
 * setScroll.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.liqu.market.model.CategoryEntry;
import android.liqu.market.model.CategoryList;
import android.liqucn.util.NumberUtil;
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.apktouch.R;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.listener.CanScroll;
import com.android.apktouch.ui.activity.BaseActivity;
import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.adapter.BasePagerAdapter;
import com.android.apktouch.ui.view.SlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用分类
 * 
 * 
 */
@SuppressLint("InflateParams")
public class DynamicFragment extends BaseFragment implements CanScroll {

	private static final int REQUEST_ID_CATEGORY = 1;
	SlidingTabStrip tabStrip;
	BasePagerAdapter adapter;
	List<Fragment> fragments = new ArrayList<Fragment>();
	private List<String> titles = new ArrayList<String>();
	private ViewPager mViewPager;
	private List<CategoryEntry> categorys = new ArrayList<CategoryEntry>();
	private CategoryList categoryList;
	private View mRootView;
	private AppListFragment rankFragment;
	/**
	 * The fragment now shown in the content area; each tab switch hides it before showing the
	 * chosen one.
	 */
	private Fragment lastFragment;

	private FragmentTransaction transaction;
	private FragmentManager fragmentManager;
	private SwipeRefreshLayout swipeRefreshLayout;
	public static final int REFRESH_COMPLETE = 10;
	/**
	 * Title of the selected tab, kept across reloads so that a refresh or a return from hidden
	 * restores the same title; it is empty until the first initFragment.
	 */
	private String mCurrentTab = "";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_dynamic, null);
		fragmentManager = getChildFragmentManager();
		transaction = fragmentManager.beginTransaction();
		rankFragment = new AppListFragment();
		rankFragment.setScrollListener(this);
		Intent intent = new Intent();
		intent.putExtra("extra_url",
				"http://appserver.example/request_v3.php?op=app_list&nodeid=yx");
		intent.putExtra("extra_show_header_padding", false);
		intent.putExtra("extra_show_summary", true);
		rankFragment.setArguments(BaseActivity
				.intentToFragmentArguments(intent));
		// A freshly constructed fragment is not yet added, so the add branch runs here.
		if (!rankFragment.isAdded()) {
			transaction.add(R.id.content_layout, rankFragment).commit();
		} else {
			transaction.show(rankFragment).commit();
		}
		// The first tab's fragment starts as the shown one, so the first tab switch hides it.
		lastFragment = rankFragment;

		setupViews(inflater, mRootView);
		return mRootView;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View rootView) {
		super.setupViews(inflater, rootView);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The refresh itself runs 100 ms later on the handler, which reloads the
						// data and then stops the spinner.
						handler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 100);
					}
				});

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH_COMPLETE:
				// setupData only registers the request, so the spinner stops before the new data
				// arrives; the tabs are rebuilt later, in onCacheSuccess.
				setupData();
				swipeRefreshLayout.setRefreshing(false);

				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Puts the stored tab title back on the main activity each time this fragment becomes
		// visible again.
		if (!hidden) {
			((MainActivity) getActivity()).setTitle(mCurrentTab);
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	protected void setupData() {
		super.setupData();
		// Cleared so that the next response replaces the category tabs instead of adding to them.
		categorys.clear();

		getCacheManager().register(REQUEST_ID_CATEGORY,
				ApiRequest.getCategoryRequest(), this);
	}

	private void initFragment() {
		// The category lists of an earlier load leave the child fragment manager, so a refresh
		// does not pile up hidden lists.
		transaction = fragmentManager.beginTransaction();
		for (Fragment fragment : fragments) {
			if (fragment != rankFragment && fragment.isAdded()) {
				transaction.remove(fragment);
			}
		}
		transaction.commit();
		// Index 0 is the "All" tab and rankFragment, and index i+1 is categorys index i, so titles
		// and fragments stay the same length; for example, three categories give four tabs.
		fragments.clear();
		titles.clear();
		titles.add("All");
		fragments.add(rankFragment);
		for (CategoryEntry entry : categorys) {
			titles.add(entry.mName);
		}
		for (int i = 0; i < categorys.size(); i++) {
			AppListFragment listFragment = new AppListFragment();
			listFragment.setScrollListener(DynamicFragment.this);
			Intent intent = new Intent();
			intent.putExtra("extra_title", categorys.get(i).mName);
			intent.putExtra("extra_url",
					"http://appserver.example/request_v3.php?op=app_list&nodeid="
					+ NumberUtil.toInt(categorys.get(i).mId));
			intent.putExtra("extra_show_summary", false);
			intent.putExtra("extra_show_go_home", true);
			listFragment.setArguments(BaseActivity
					.intentToFragmentArguments(intent));
			fragments.add(listFragment);
		}
		tabStrip = (SlidingTabStrip) mRootView
				.findViewById(R.id.viewpager_dynamic_tab);
		tabStrip.setTitles(titles);
		// Only the first build picks the "All" title; later rebuilds keep the tab title chosen
		// before.
		if (StringUtil.isEmpty(mCurrentTab)) {
			mCurrentTab = titles.get(0);
		}

		// 设置当前标题
		if (!isHidden()) {
			((MainActivity) getActivity()).setTitle(mCurrentTab);
		}
		tabStrip.setCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				((MainActivity) getActivity()).setTitle(titles.get(checkedId));
				mCurrentTab = titles.get(checkedId);

				// checkedId is used as the index into both titles and fragments, so the tab strip
				// must report the tab position as the checked id.
				transaction = fragmentManager.beginTransaction();
				// A category fragment is added the first time its tab is chosen and only shown
				// after that, so each list is created when it is first needed.
				if (!fragments.get(checkedId).isAdded()) {

					transaction.hide(lastFragment)
							.add(R.id.content_layout, fragments.get(checkedId))
							.commit();
				} else {
					transaction.hide(lastFragment)
							.show(fragments.get(checkedId)).commit();
				}
				lastFragment = fragments.get(checkedId);
			}
		});

	}

	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo,
			Object jsonString) {
		super.onCacheSuccess(requestId, requestInfo, jsonString);
		if (requestId == REQUEST_ID_CATEGORY) {

			categoryList = ApiResponse
					.getCategoryEntyList((String) jsonString);
			if (categoryList != null) {

				if (categoryList.mDj != null) {
					// Only the mDj part of the response becomes tabs; initFragment runs even when
					// parsing failed, which leaves just the "All" tab.
					categorys.addAll(categoryList.mDj);

				}

				changeLoadingViewState(true);
			} else {
				changeDataErrorViewState(false);
			}
			initFragment();
		} else {
			super.onCacheSuccess(requestId, requestInfo, jsonString);
		}
	}

	@Override
	public void onCacheFailed(int requestId, RequestInfo requestInfo,
			CacheException cacheException) {
		if (requestId == REQUEST_ID_CATEGORY) {
			changeErrorViewState(false);
		} else {
			super.onCacheFailed(requestId, requestInfo, cacheException);
		}
	}

	@Override
	public void setScroll(boolean canScroll) {
		// The null check covers calls that arrive before setupViews has looked up the refresh
		// layout.
		if (swipeRefreshLayout != null)
			swipeRefreshLayout.setEnabled(canScroll);

	}

}
