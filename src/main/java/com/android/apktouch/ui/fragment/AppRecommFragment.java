/*
 * Shows a grid of apps loaded through the cache manager. onActivityCreated reads the URL and view
 * type from the fragment arguments, then setupData registers a list request. The success callback
 * parses the response and appends the apps to mAppList, which is the list the grid adapter draws
 * from. Responses whose URI differs from the latest request are dropped. While the fragment is
 * resumed, local broadcasts about installs, uninstalls and finished downloads redraw the grid, and
 * tapping an item opens that app's detail screen.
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
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.android.apktouch.R;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.OnCacheListener;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.ui.activity.BaseActivity;
import com.android.apktouch.ui.adapter.NecessaryAdapter;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.ui.util.UIConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 必备页Gridview列表 排行版
 * 
 */
@SuppressLint("InflateParams")
public class AppRecommFragment extends BaseListFragment {

	/**
	 * When the argument URL equals this marker, setupData returns without registering any request.
	 */
	public static final String URL_DELAY = "http://delay.url";

	public static final String EXTRA_SHOW_SUMMARY = "extra_show_summary";
	public static final String EXTRA_SHOW_HEADER_PADDING = "extra_show_header_padding";
	public static final String EXTRA_VIEW_TYPE = "extra_view_type";
	public static final String EXTRA_VIEW_PADDING = "extra_view_padding";
	public static final String EXTRA_VIEW_TYPE_CHECKBOX_DEFAULT = "extra_view_type_checkbox_default";

	/** 浏览types */
	public static final int VIEW_TYPE_NORMAL = 0;

	/** 排行版 */
	public static final int VIEW_TYPE_RANK = 1;

	public static final int VIEW_TYPE_CHECKBOX = 2;

	public static final int VIEW_PADDING_NOCHANGE = -1;

	public static final int JUMP_TYPE_APP_DETAIL = 1;
	public static final int JUMP_TYPE_ZHUTI_DETAIL = 2;

	/**
	 * Suffix appended to the URL for the rank view type. For example, an extra URL ending in
	 * "rank=" is requested as "rank=day".
	 */
	private String time = "day";

	public static final String EXTRA_JUMP_TYPE = "extra_jump_type";

	/**
	 * setupData sets mIsLoading when it registers a request and skips while it is set. Both
	 * failure paths clear it so a retry can run. setupData also returns early while mReachEnd is
	 * true.
	 */
	protected volatile boolean mIsLoading;
	protected volatile boolean mReachEnd;

	private String mUrl;

	/**
	 * Redraws the grid so that install and download state read by the adapter is refreshed. It is
	 * registered in onResume and removed in onPause.
	 */
	private BroadcastReceiver mBaseAppListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	private int mViewType;

	private NecessaryAdapter mAdapter;
	private GridView appgrid;

	/**
	 * When set, setupData uses this request once in place of one built from mUrl and then clears
	 * it. It also stops loadFromArguments from finishing the activity when no URL is given.
	 */
	private RequestInfo mCustomeRequestInfo;

	protected String mMoreUrl;

	protected List<IItem> mAppList;

	/**
	 * URI of the latest registered list request. onCacheSuccess ignores any response for another
	 * URI, so a late reply to an older request is never appended.
	 */
	protected String mCurrentRequestUrl;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Arguments must be read before setupData, because setupData builds its request from mUrl.
		loadFromArguments(getArguments());

		setupData();

		changeLoadingViewState(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must contain grid_necessary, as well as the loading and error roots that
		// BaseFragment.setupViews looks up.
		View layout = inflater.inflate(R.layout.fragment_necessary, null);

		setupViews(inflater, layout);

		return layout;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View contentView) {
		// The base classes run first so the loading, error and empty views are found and the retry
		// buttons call setupData.
		super.setupViews(inflater, contentView);
		appgrid = (GridView) contentView.findViewById(R.id.grid_necessary);
		// The adapter shares this list, so adding to mAppList and calling notifyDataSetChanged
		// updates the grid. The list is recreated with the view, so it starts empty.
		mAppList = new ArrayList<IItem>();
		mAdapter = new NecessaryAdapter(getActivity(), mAppList, true);
		appgrid.setAdapter(mAdapter);

		appgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each item is cast to App, so the list is expected to hold only App instances.
				App app = (App) parent.getAdapter().getItem(position);
				Helper.startAppDetailActivity(getActivity(), app.mId,
						app.mName);
			}
		});
	}

	// 设置数据
	@Override
	protected void setupData() {
		super.setupData();

		if (mReachEnd || mIsLoading) {
			return;
		}

		if (StringUtil.equals(URL_DELAY, mUrl)) {
			return;
		}

		mIsLoading = true;

		// A custom request is consumed exactly once. Later calls build the request from mUrl and
		// mMoreUrl.
		RequestInfo requestInfo = mCustomeRequestInfo;
		if (mCustomeRequestInfo != null) {
			mCustomeRequestInfo = null;
			changeLoadingViewState(false);
		} else {
			requestInfo = ApiRequest.getAppListRequest(mUrl, mMoreUrl);
		}

		mCurrentRequestUrl = requestInfo.mUri;
		if (requestInfo != null) {
			// Id REQUEST_ID_LIST is the only id the listener handles itself.
			getCacheManager().register(UIConstants.REQUEST_ID_LIST, requestInfo,
					mOnCacheListener);
		}
		changeLoadingViewState(false);
	}

	private void loadFromArguments(Bundle arguments) {
		Intent intent = BaseActivity
				.fragmentArgumentsToIntent(getArguments());
		mUrl = intent.getStringExtra("extra_url");

		// With neither a URL nor a custom request there is nothing to load, so the host activity
		// is finished and the view type stays at its field default.
		if (StringUtil.isEmpty(mUrl) && mCustomeRequestInfo == null) {
			getActivity().finish();
			return;
		}

		// show summary
		intent.getBooleanExtra(EXTRA_SHOW_SUMMARY, true);
		// show header padding
		intent.getBooleanExtra(EXTRA_SHOW_HEADER_PADDING, true);
		// view type
		mViewType = intent.getIntExtra(EXTRA_VIEW_TYPE,
				VIEW_TYPE_NORMAL);

		// view padding
		intent.getParcelableExtra(EXTRA_VIEW_PADDING);

		// view type checkbox
		if (mViewType == VIEW_TYPE_CHECKBOX) {
			new HashMap<>();
			intent.getBooleanExtra(EXTRA_VIEW_TYPE_CHECKBOX_DEFAULT, false);
		}
		// Only the rank view type gets the time suffix. This happens after the URL is read, so the
		// suffix is appended exactly once per call.
		if (mViewType == VIEW_TYPE_RANK) {
			mUrl = mUrl + time;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on resume to pick up install or download changes whose broadcasts arrived while
		// paused and unregistered.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		registerIntentReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterIntentReceivers();
	}

	private void registerIntentReceivers() {
		IntentFilter aFilter;

		aFilter = new IntentFilter();
		aFilter.addAction("liqu.intent.action.APK_INSTALLING");
		aFilter.addAction("liqu.intent.action.APK_UNINSTALLING");
		aFilter.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
		aFilter.addAction("liqu.intent.action.APK_PACKAGE_INSTALL_FAIL");
		aFilter.addAction("liqu.intent.action.APK_PACKAGE_UNINSTALLED");
		aFilter.addAction("liqu.intent.action.DOWNLOAD_FINISH");
		getLocalBroadcastManager().registerReceiver(mBaseAppListReceiver,
				aFilter);
	}

	private void unregisterIntentReceivers() {
		getLocalBroadcastManager().unregisterReceiver(mBaseAppListReceiver);
	}

	private OnCacheListener mOnCacheListener = new OnCacheListener() {

		@Override
		public void onCacheSuccess(int id, RequestInfo requestInfo,
				Object data) {
			switch (id) {
			case UIConstants.REQUEST_ID_LIST:
				// Drops the response unless it answers the latest request.
				if (!StringUtil.equals(mCurrentRequestUrl, requestInfo.mUri)) {
					return;
				}

				AppListWrapper appListWrapper = ApiResponse.getAppList((String) data);
				// An unparsable response shows the error page only when nothing is displayed.
				// Items already shown are kept. The loading flag is cleared so a retry can run.
				if (appListWrapper == null) {
					if (mAppList.size() == 0) {
						changeErrorViewState(false);
					}
					mIsLoading = false;
					return;
				}

				// 有数据
				if (mAppList.size() == 0) {
					// On the first page the grid is shown even when the wrapper has no app list,
					// which leaves an empty grid.
					if (appListWrapper.mAppList != null) {
						mAppList.addAll(appListWrapper.mAppList);
						mAdapter.notifyDataSetChanged();
					}
					// Hides the loading, error and empty views and shows the grid.
					changeLoadingViewState(true);
				} else {
					// 往原来的AdapterData加
					if (appListWrapper.mAppList != null
							&& appListWrapper.mAppList.size() > 0) {
						// A later page is appended only when it holds at least one app.
						mAppList.addAll(appListWrapper.mAppList);
						mAdapter.notifyDataSetChanged();
					}
				}
				changeLoadingViewState(true);
				break;

			default:
				onCacheSuccess(id, requestInfo, data);
				break;
			}
		}

		@Override
		public void onCacheFailed(int id, RequestInfo requestInfo,
				CacheException exception) {
			switch (id) {
			case UIConstants.REQUEST_ID_LIST:

				// A failure shows the error page only when the list is empty. The loading flag is
				// cleared so its retry can run.
				mIsLoading = false;
				if (mAppList.size() == 0) { // 没有数据
					changeErrorViewState(false);
				} else { // 有缓存数据，提示
					// With items already on screen, this only inflates the empty-view stub on
					// first use. It changes no visibility, so the grid stays shown.
					getEmptyView();
				}
				break;

			default:
				onCacheFailed(id, requestInfo, exception);
				break;
			}
		}
	};

	@Override
	public View[] getContentViews() {
		// The grid is the only view that BaseFragment's state switches show or hide as content.
		return new View[] { appgrid };
	}

	@Override
	public ArrayAdapter getAdapter() {
		return mAdapter;
	}
}
