/*
 * Hosts a set of app lists in a child container and switches between them with a tab strip that is
 * rebuilt from a category request. onCreateView adds the fixed first list at once.
 * onActivityCreated and each swipe refresh call setupData, which registers the category request,
 * and a successful answer fills categorys and runs setData to rebuild the titles, the fragments
 * and the tab listener. The tabs and lists share titles, fragments and lastFragment by index. Each
 * list reports through setScroll whether it sits at its top, which turns the swipe refresh gesture
 * on or off.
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

@SuppressLint("InflateParams")
public class AppFragment extends BaseFragment implements CanScroll {

	private View rootView;
	/**
	 * Index-aligned with titles: position 0 is rankFragment, and position i+1 is the list for
	 * categorys.get(i).
	 */
	List<Fragment> fragments = new ArrayList<Fragment>();
	SlidingTabStrip tabStrip;
	BasePagerAdapter adapter;
	private ViewPager mViewPager;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private AppListFragment rankFragment;
	private CategoryList categoryList;
	private static final int REQUEST_ID_CATEGORY = 1;
	private SwipeRefreshLayout swipeRefreshLayout;
	public static final int REFRESH_COMPLETE = 10;

	private List<String> titles = new ArrayList<String>();
	private List<CategoryEntry> categorys = new ArrayList<CategoryEntry>();

	private Fragment lastFragment; // 上一个Fragment

	/**
	 * Title of the selected tab; it is kept across refreshes and only falls back to the first
	 * title when empty.
	 */
	private String mCurrentTab = "";

	/**
	 * Handles the delayed refresh message: it reloads the categories and stops the spinner as soon
	 * as the request is registered, not when its answer arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == REFRESH_COMPLETE) {
				setupData();
				// 取消刷新
				swipeRefreshLayout.setRefreshing(false);
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_app, null);

		fragmentManager = getChildFragmentManager();
		// A new transaction is begun for every change in this class, since a FragmentTransaction
		// can be committed only once.
		transaction = fragmentManager.beginTransaction();

		// The fixed first tab is a hot-ordered list with summaries and no header padding; setData
		// keeps it added through every rebuild.
		rankFragment = new AppListFragment();
		rankFragment.setScrollListener(this);
		Intent intent = new Intent();
		intent.putExtra("extra_url",
				"http://api.appstore.example/request_v3.php?op=app_list&nodeid=rj&orderby=hot");
		intent.putExtra(AppListFragment.EXTRA_SHOW_HEADER_PADDING, false);
		intent.putExtra(AppListFragment.EXTRA_SHOW_SUMMARY, true);
		rankFragment.setArguments(BaseActivity
				.intentToFragmentArguments(intent));
		if (!rankFragment.isAdded()) {
			transaction.add(R.id.content_layout, rankFragment).commit();
		} else {
			transaction.show(rankFragment).commit();
		}
		// Tracks the list on screen so that a tab change can hide it before showing the next one.
		lastFragment = rankFragment;

		setupViews(inflater, rootView);

		return rootView;

	}

	protected void setupViews(LayoutInflater inflater, View root) {
		super.setupViews(inflater, root);
		swipeRefreshLayout = (SwipeRefreshLayout) root
				.findViewById(R.id.swipeRefreshLayout);
		// A pull waits 100 ms, and then the handler reloads the categories.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 发送handler消息
				handler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 100);
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Restores the activity title to the selected tab whenever this fragment is shown again.
		if (!hidden) {
			((MainActivity) this.getActivity()).setTitle(mCurrentTab);
		}
		super.onHiddenChanged(hidden);
	}

	private void setData() {
		// The category lists of an earlier load leave the child fragment manager, so a refresh
		// does not pile up hidden lists.
		transaction = fragmentManager.beginTransaction();
		for (Fragment fragment : fragments) {
			if (fragment != rankFragment && fragment.isAdded()) {
				transaction.remove(fragment);
			}
		}
		transaction.commit();
		// Example with categories A and B: titles become All, A, B and fragments become rank, list
		// A, list B.
		fragments.clear();
		titles.clear();
		titles.add("All");
		fragments.add(rankFragment);

		for (CategoryEntry entry : categorys) {
			titles.add(entry.mName);
		}

		// Category lists are only created here; each joins the container the first time its tab is
		// checked.
		for (int i = 0; i < categorys.size(); i++) {
			AppListFragment fragment = new AppListFragment();
			fragment.setScrollListener(this);
			Intent intent = new Intent();
			intent.putExtra("extra_title", categorys.get(i).mName);
			intent.putExtra("extra_url",
					"http://api.appstore.example/request_v3.php?op=app_list&nodeid="
							+ NumberUtil.toInt(categorys.get(i).mId));
			intent.putExtra(AppListFragment.EXTRA_SHOW_SUMMARY, false);
			intent.putExtra("extra_show_go_home", true);
			fragment.setArguments(BaseActivity
					.intentToFragmentArguments(intent));
			fragments.add(fragment);
		}
		tabStrip = (SlidingTabStrip) rootView
				.findViewById(R.id.viewpager_findapp_tab);
		tabStrip.setTitles(titles);

		if (StringUtil.isEmpty(mCurrentTab)) {
			mCurrentTab = titles.get(0);
		}
		if (!isHidden()) {
			((MainActivity) this.getActivity()).setTitle(mCurrentTab);
		}
		// checkedId is used directly as an index into titles and fragments, so it is taken to be
		// the tab position; in the example above, checking 2 hides lastFragment and adds or shows
		// list B.
		tabStrip.setCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				((MainActivity) getActivity()).setTitle(titles.get(checkedId));
				mCurrentTab = titles.get(checkedId);
				transaction = fragmentManager.beginTransaction();
				if (!fragments.get(checkedId).isAdded()) {
					transaction
							.hide(lastFragment)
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
	protected void setupData() {
		super.setupData();
		// Emptied first so that the new answer's entries replace the previous ones instead of
		// adding to them.
		categorys.clear();
		getCacheManager().register(REQUEST_ID_CATEGORY,
				ApiRequest.getCategoryRequest(), this);
	}

	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo,
			Object response) {
		super.onCacheSuccess(requestId, requestInfo, response);
		if (requestId == REQUEST_ID_CATEGORY) {
			categoryList = ApiResponse.getCategoryEntyList((String) response);
			// setData runs even when the answer can't be parsed, which leaves only the All tab.
			if (categoryList != null) {
				if (categoryList.mRj != null) {
					categorys.addAll(categoryList.mRj);
				}
				changeLoadingViewState(true);
			} else {
				this.changeDataErrorViewState(false);
			}
			setData();
		} else
			super.onCacheSuccess(requestId, requestInfo, response);
	}

	@Override
	public void onCacheFailed(int requestId, RequestInfo requestInfo,
			CacheException exception) {
		if (requestId == REQUEST_ID_CATEGORY) {
			this.changeErrorViewState(false);
		} else {
			super.onCacheFailed(requestId, requestInfo, exception);
		}
	}



	@Override
	public void setScroll(boolean isScroll) {
		// Called from each child list's scroll listener with true only when that list is at its
		// top; swipeRefreshLayout is null until setupViews runs.
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setEnabled(isScroll);
		}
	}
}
