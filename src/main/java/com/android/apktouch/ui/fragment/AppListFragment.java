/*
 * Shows a paged list of apps fetched from an address passed in the fragment arguments, with
 * optional ad, tag and category headers. onCreate reads the arguments and builds the adapter over
 * mAppList. onActivityCreated calls setupData, which registers one page request through the cache
 * manager, and onCacheSuccess appends the page and keeps the next-page address in mMoreUrl.
 * mIsLoading and mReachEnd gate setupData so that one request runs at a time and none run after
 * the last page, and mCurrentRequestUrl lets answers to superseded requests be dropped. setUrl and
 * seturl reset this state to start over, and each scroll tells a CanScroll listener whether the
 * list is at its top.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.liqu.market.model.App;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.AppTag;
import android.liqu.market.model.IItem;
import android.liqucn.market.view.FlowLayout;
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.business.ListCategoryBusiness;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.listener.CanScroll;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.activity.AppListActivity;
import com.android.apktouch.ui.activity.BaseActivity;
import com.android.apktouch.ui.adapter.AppListAdapter;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.ui.util.UIConstants;
import com.android.apktouch.ui.view.EnhanceListView;
import com.android.apktouch.ui.view.ListCategoryView;
import com.android.apktouch.ui.view.item.AdItemView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class AppListFragment extends BaseAppListFragment {
	public static final String EXTRA_SHOW_SUMMARY = "extra_show_summary";
	public static final String EXTRA_SHOW_HEADER_PADDING = "extra_show_header_padding";
	public static final String EXTRA_VIEW_TYPE = "extra_view_type";
	public static final String EXTRA_VIEW_PADDING = "extra_view_padding";
	public static final String EXTRA_JUMP_TYPE = "extra_jump_type";
	public static final String EXTRA_VIEW_TYPE_CHECKBOX_DEFAULT = "extra_view_type_checkbox_default";

	public static final int JUMP_TYPE_APP_DETAIL = 1;
	public static final int JUMP_TYPE_ZHUTI_DETAIL = 2;

	public static final int VIEW_TYPE_NORMAL = 0;
	public static final int VIEW_TYPE_RANK = 1;
	public static final int VIEW_TYPE_CHECKBOX = 2;
	public static final int VIEW_TYPE_RANK_DOWNLOAD = 3;
	public static final int VIEW_PADDING_NOCHANGE = -1;

	/**
	 * Backing list of the adapter; pages are appended to it in order.
	 */
	protected List<IItem> mAppList;
	/**
	 * Next-page address from the last answer; null requests the first page, and an empty value
	 * after an answer means there are no more pages.
	 */
	protected String mMoreUrl;
	public String mUrl;
	/**
	 * Created only for the checkbox view type and keyed by package name; it is null otherwise.
	 */
	private Map<String, IItem> mCheckedItem = null;
	private RequestInfo mCustomeRequestInfo;
	protected String mCurrentRequestUrl;
	/**
	 * Set once an answer has no next-page address; only setUrl and seturl clear it.
	 */
	protected volatile boolean mReachEnd;
	protected volatile boolean mIsLoading;
	private boolean mShowSummary;
	private boolean mShowHeaderPadding;
	private boolean mViewTypeCheckboxDefault;
	private int mViewType;
	private View mRootView;
	private ListCategoryView mListCategoryView;
	private ListCategoryBusiness mListCategoryBusiness;
	private Rect mViewPadding;
	private AdItemView mAdItemView;
	private int mJumpType;
	private CanScroll scrollListener;
	public static final String URL_DELAY = "http://delay.url";
	/**
	 * Period text that is appended to rank addresses and swapped out by setUrl.
	 */
	private String time = "day";
	private String event;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadFromArguments(getArguments());
		mMoreUrl = null;
		mAppList = new ArrayList<IItem>();
		mAdapter = new AppListAdapter(getActivity(), mAppList,
				mIconLoadCompleteListener, mViewType);
		((AppListAdapter) mAdapter).setShowSummary(mShowSummary);
		((AppListAdapter) mAdapter).setCheckedItem(mCheckedItem);
	}

	/**
	 * Defaults apply when an extra is absent: summary and header padding shown, normal view type,
	 * app detail jump. For the rank view types the period is appended, so an address X becomes
	 * Xday.
	 */
	private void loadFromArguments(Bundle arguments) {
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());

		mUrl = intent.getStringExtra("extra_url");
		mShowSummary = intent.getBooleanExtra(EXTRA_SHOW_SUMMARY, true);
		mShowHeaderPadding = intent.getBooleanExtra(EXTRA_SHOW_HEADER_PADDING,
				true);
		mViewType = intent.getIntExtra(EXTRA_VIEW_TYPE, VIEW_TYPE_NORMAL);
		mViewPadding = intent.getParcelableExtra(EXTRA_VIEW_PADDING);
		mJumpType = intent.getIntExtra(EXTRA_JUMP_TYPE, JUMP_TYPE_APP_DETAIL);
		// Only this branch can set mViewTypeCheckboxDefault, so the pre-checking in onCacheSuccess
		// always has a map to fill.
		if (mViewType == VIEW_TYPE_CHECKBOX) {
			mCheckedItem = new HashMap<String, IItem>();
			mViewTypeCheckboxDefault = intent.getBooleanExtra(
					EXTRA_VIEW_TYPE_CHECKBOX_DEFAULT, false);
		}
		if (mViewType == VIEW_TYPE_RANK || mViewType == VIEW_TYPE_RANK_DOWNLOAD) {
			mUrl += time;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_app_list, null);

		setupViews(inflater, mRootView);
		return mRootView;

	}

	@Override
	protected void setupViews(LayoutInflater inflater, View view) {
		super.setupViews(inflater, view);
		// The ad header starts hidden and is shown only when the first page carries an ad. Headers
		// are added before setAdapter, which older ListView versions require.
		View adView = inflater.inflate(R.layout.include_ad, null);
		mAdItemView = (AdItemView) adView.findViewById(R.id.ad);
		mAdItemView.setVisibility(View.GONE);
		getListView().addHeaderView(adView, null, false);
		if (mShowHeaderPadding) {
			getListView()
					.addHeaderView(
							inflater.inflate(R.layout.include_list_space, null),
							null, false);
		}
		getListView().setAdapter(mAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position counts the header views, and the adapter returned by parent wraps
				// mAdapter with those headers, so getItem already maps the position to the right
				// app.
				App item = (App) parent.getAdapter().getItem(position);

				if (mJumpType == JUMP_TYPE_APP_DETAIL) {
					Helper.startAppDetailActivity(view.getContext(), item.mId,
							item.mName);
				} else if (mJumpType == JUMP_TYPE_ZHUTI_DETAIL) {
					AppDetailActivity.launch(getActivity(), item.mId,
							item.mName, 2);
				}
			}

		});
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Reports true only when position 0 is the first visible row and its top edge sits
				// at 0; with no children it reports false.
				boolean firstItemVisible = false;
				boolean topOfFirstItemVisible = false;

				final EnhanceListView listView = getListView();
				if (listView != null && getListView().getChildCount() > 0) {
					firstItemVisible = getListView()
							.getFirstVisiblePosition() == 0;
					topOfFirstItemVisible = getListView().getChildAt(0).getTop() == 0;
					if (firstItemVisible && topOfFirstItemVisible) {
						topOfFirstItemVisible = true;
					} else {
						topOfFirstItemVisible = false;
					}
				}
				if (scrollListener != null) {
					scrollListener.setScroll(topOfFirstItemVisible);
				}
			}

		});

	}

	@Override
	protected void setupData() {
		// Returns early while a page is in flight or after the last page, so repeated calls do not
		// register duplicate requests.
		if (mReachEnd || mIsLoading) {
			return;
		}

		// No request is made while the address equals URL_DELAY; seturl can replace the address
		// and start loading.
		if (StringUtil.equals(URL_DELAY, mUrl)) {
			return;
		}
		mIsLoading = true;
		RequestInfo requestInfo = null;
		// A custom request from setRequestInfo is used for one load only and is then cleared.
		if (mCustomeRequestInfo != null) {
			requestInfo = mCustomeRequestInfo;
			mCustomeRequestInfo = null;
			changeLoadingViewState(false);
		} else {
			requestInfo = ApiRequest.getAppListRequest(mUrl, mMoreUrl);
		}
		// Remembered so that onCacheSuccess can ignore answers whose address no longer matches.
		mCurrentRequestUrl = requestInfo.mUri;

		if (requestInfo != null) {
			getListView().performLoading();
			// Responses come back under id REQUEST_ID_LIST, and onCacheSuccess also accepts id 1.
			getCacheManager().register(UIConstants.REQUEST_ID_LIST, requestInfo, this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		String pageName = null;
		if (mUrl != null) {
			// The last segment that matches one of these checks wins. Example: segments ending in
			// op=app_list, nodeid=rj and orderby=hot give the event orderby=hot and the page name
			// AppListFragment_orderby=hot. With no match, event keeps its earlier value, which is
			// null on the first resume and prints as null.
			String[] split = mUrl.split("&");
			for (int i = 0; i < split.length; i++) {
				if (split[i].contains("orderby")) {
					pageName = split[i];
					event = pageName;
				} else if (split[i].contains("nodeid")) {
					pageName = split[i];
					event = pageName;
				} else if (split[i].contains("tag_id")) {
					pageName = split[i];
					event = pageName;
				} else if (split[i].contains("op=app_search")) {
					pageName = "Search";
					event = pageName;
				}
			}
		}
		MobclickAgent.onPageStart(this.getClass().getSimpleName() + "_"
				+ event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Uses the event that onResume computed, so the page start and page end carry the same
		// name.
		MobclickAgent.onPageEnd(this.getClass().getSimpleName() + "_" + event);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The bare search address has no query yet, so no first load is made.
		if ("http://api.appstore.example/request_v3.php?op=app_search".equals(mUrl)) {
			changeLoadingViewState(false);
			return;
		}
		setupData();
		changeLoadingViewState(false);
	}

	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo,
			Object response) {
		if (requestId == UIConstants.REQUEST_ID_LIST || requestId == 1) {
			// An answer to an earlier request (another period or address) is dropped.
			if (!StringUtil.equals(mCurrentRequestUrl, requestInfo.mUri)) {
				return;
			}

			AppListWrapper appListWrapper = ApiResponse
					.getAppList((String) response);
			// An unparsable answer shows the full error view when the list is empty, or the list's
			// load-error footer once pages exist; mIsLoading is cleared so a retry can run.
			if (appListWrapper == null) {
				if (mAppList.size() == 0) {
					changeDataErrorViewState(false);
				} else {
					getListView().performLoadError();
				}
				mIsLoading = false;
				return;
			}
			if (mViewTypeCheckboxDefault) {
				if (appListWrapper.mAppList != null) {
					for (App item : appListWrapper.mAppList) {
						mCheckedItem.put(item.mPackageName, item);
					}
				}
			}

			// For the first page, headers are filled only when the answer has an app list, and the
			// list is then scrolled to the top.
			if (mAppList.size() == 0) {
				if (appListWrapper.mAppList != null) {
					if (appListWrapper.mAd != null) {
						mAdItemView.setData(appListWrapper.mAd);
						mAdItemView.setVisibility(View.VISIBLE);
					}
					if (appListWrapper.mListCategory != null
							&& mListCategoryView != null) {
						mListCategoryView
								.setData(appListWrapper.mListCategory);
						mListCategoryView.setVisibility(View.VISIBLE);
					}
					if (appListWrapper.mAppTagList != null
							&& appListWrapper.mAppTagList.size() > 0) {
						setupTagView(appListWrapper.mAppTagList);
					}
					mAppList.addAll(appListWrapper.mAppList);
					mAdapter.notifyDataSetChanged();
					getListView().setSelection(0);
				}
				changeLoadingViewState(true);

			} else {
				// Later pages are appended only when they hold items.
				if (appListWrapper.mAppList != null
						&& appListWrapper.mAppList.size() > 0) {
					mAppList.addAll(appListWrapper.mAppList);
					mAdapter.notifyDataSetChanged();
				}
			}

			mIsLoading = false;
			// A null or empty next-page address ends paging; otherwise the next setupData call
			// requests mMoreUrl.
			mMoreUrl = appListWrapper.mMoreUrl;
			if (StringUtil.isEmpty(mMoreUrl)) {
				mReachEnd = true;
				getListView().performLoadFinish();
			}
			changeLoadingViewState(true);
		} else {
			super.onCacheSuccess(requestId, requestInfo, response);
		}
	}

	private void setupTagView(final List<AppTag> tagList) {
		ViewStub viewStub = (ViewStub) mRootView
				.findViewById(R.id.list_tag_viewstub);
		// A ViewStub leaves the hierarchy once inflated, so this lookup returns null on later
		// pages and the tags are added only once.
		if (viewStub != null) {
			View.OnClickListener tagClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppTag tag = (AppTag) v.getTag();
					if (tag == null) {
						return;
					}
					AppListActivity.launchForTag(v.getContext(), tag);
				}
			};
			FlowLayout tagLayout = (FlowLayout) viewStub.inflate();
			for (AppTag tag : tagList) {
				tagLayout.addView(createTagView(tag, tagClickListener));
			}
		}
	}

	private TextView createTagView(AppTag tag, View.OnClickListener clickListener) {
		TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(
				R.layout.app_tag_item, null);
		tv.setOnClickListener(clickListener);
		tv.setText(tag.mName);
		// The tag object is stored on the view so that the shared click listener can tell which
		// tag was pressed.
		tv.setTag(tag);
		return tv;
	}

	@Override
	public void onCacheFailed(int requestId, RequestInfo requestInfo,
			CacheException exception) {
		// Error code -1 shows the data error state for any request id, and the loading flag is
		// cleared so its retry can run.
		if (exception.getErrorCode() == CacheException.ERROR_CODE_ILLEGAL_RESPONSE) {
			changeDataErrorViewState(false);
			mIsLoading = false;
			return;
		}
		// A failure after the first page keeps the loaded items and shows the error in the list
		// footer instead.
		if (requestId == UIConstants.REQUEST_ID_LIST || requestId == 1) {
			if (mAppList.size() == 0) {
				changeErrorViewState(false);
			} else {
				getListView().performLoadError();
			}
			mIsLoading = false;
		} else {
			super.onCacheFailed(requestId, requestInfo, exception);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result handling is passed on only when a category business object exists.
		if (mListCategoryBusiness != null) {
			mListCategoryBusiness.onActivityResult(requestCode, resultCode,
					data);
		}
	}

	public Map<String, IItem> getCheckedItem() {
		return mCheckedItem;
	}

	public void refreshAdapter() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Switches the period: it resets paging, replaces every occurrence of the old period text in
	 * mUrl with the new one (for example Xday with week becomes Xweek), empties the list and loads
	 * the first page.
	 */
	public void setUrl(String time) {
		mReachEnd = false;
		mIsLoading = false;
		mUrl = mUrl.replace(this.time, time);

		mMoreUrl = null;
		this.time = time;
		clearList();
		getListView().performLoading();
		changeLoadingViewState(false);
		setupData();
	}

	/**
	 * Takes effect at the next setupData call, which uses it once and then clears it.
	 */
	public void setRequestInfo(RequestInfo info) {
		mCustomeRequestInfo = info;
	}

	/**
	 * Only the items are emptied; the paging flags and mMoreUrl are left as they are.
	 */
	public void clearList() {
		this.mAppList.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Replaces the address and restarts paging from its first page, with the list emptied.
	 */
	public void seturl(String url) {
		mUrl = url;
		mReachEnd = false;
		mIsLoading = false;
		mMoreUrl = null;
		clearList();
		setupData();
	}

	/**
	 * AppFragment passes itself here and toggles its swipe refresh with the value each scroll
	 * reports.
	 */
	public void setScrollListener(CanScroll listener) {
		this.scrollListener = listener;
	}
}
