/*
 * Shows a three-page pager of apps with pending updates, downloads and ignored updates. onCreate
 * registers a local broadcast receiver and may start AutoUpdateService, and setupData calls
 * refreshData, which builds the update parameters off the main thread and registers the
 * update-list request. A successful reply splits the apps into update and ignore lists by the
 * stored ignore map, publishes them in Helper's static fields, then requestPatchList checksums
 * installed APKs and asks for patches. After the patch reply, a patch failure, or when nothing is
 * installed, setData rebuilds the pager from Helper's lists. Broadcasts later move apps between
 * the two lists through database tasks.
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
import com.android.apktouch.business.DownloadCountBusiness;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.cache.OnCacheListener;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.service.AutoUpdateService;
import com.android.apktouch.ui.activity.UpdateActivity;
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
 * 新的更新列表fragment
 */
@SuppressLint("InflateParams")
public class NewUpdateFragment extends BaseFragment implements DownloadCountBusiness.OnDownloadCountChangeListener,
		DownloadFragment.RecommendDownLoadNum {
	
	
	public static Map<String,Integer> positions = new  HashMap<String,Integer>();
	public static Map<String,String> appclass = new  HashMap<String,String>();
	/**
	 * Because destroyItem does nothing, a page fragment added once stays attached while the pager
	 * scrolls, so the three list pages keep their views.
	 */
	private static class PagerAdapter extends BaseFragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm, fragmentList);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 直接屏蔽父类destroyItem实现逻辑, 保留所有Item
        }

    }
	/**
	 * Shares mOnCacheListener with UIConstants.REQUEST_ID_LIST; the listener tests that id first,
	 * so the two ids must differ or patch replies would be parsed as the update list.
	 */
	private static final int REQUEST_ID_PATCH_LIST = 1;

	private ViewPager mViewPager;

	private DetailPagerTitleStrip pagerTitle;
	private TextView tab1;
	private TextView tab2;
	private TextView tab3;

	/**
	 * Rebuilt by setData as every pending update followed by one UpdateIgnore marker whose mNum is
	 * the ignored count.
	 */
	protected List<IItem> mList;
	/**
	 * After setData these fields point at the same list objects as Helper.updateList and
	 * Helper.ignoreList, so the in-place moves done by the ignore tasks also change Helper's
	 * lists.
	 */
	private List<IItem> mUpdateList;
	private List<IItem> mIgnoreList;
	/**
	 * Package name to ignored version; read from the database in refreshData and then taken from
	 * Helper.ignoreMap by setData.
	 */
	private Map<String, IgnoreUpdate> mIgnoreMap;

	/**
	 * Index of the page shown first, from the "intent_page" argument: 0 updates, 1 downloads, 2
	 * ignored, matching the page order built in setData.
	 */
	private int mIntentTo = 0;

	private NewManageUpdateListFragment mUpdateListFragment;
	private NewManageUpdateListFragment mIgnoreListFragment;
	private LinearLayout mContentRootView;

	private DownloadFragment mDownloadFragment;
	/**
	 * downloading comes from onChange and downloaded from onDownLoad; tab 2 shows their sum.
	 */
	private int downloading = 0;
	private int downloaded = 0;

	private DatabaseHelper mDatabaseHelper;

	/**
	 * 记录 下载的信息的 包名 type:app info
	 */
	private ConcurrentHashMap<String, App> mPendingDownloadMap;

	/**
	 * Called from onCreate and undone in onDestroy, so the receiver outlives view recreation; it
	 * uses LocalBroadcastManager, so it sees only broadcasts sent inside this process.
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
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			LQLog.logD("广播已接收" + intent.getAction());
			String action = intent.getAction();

			// The app is remembered first and the uninstall screen opened; the download only
			// starts later, when the matching uninstall broadcast arrives.
			if (action.equals("liqu.intent.action.SIGNATURES_DOWNLOAD")) {
				String packageName = intent.getStringExtra("extra_package_name");
				App app = (App) intent.getSerializableExtra("extra_data");
				if (StringUtil.isEmpty(packageName) || app == null) {
					return;
				}
				mPendingDownloadMap.put(packageName, app);
				GlobalUtil.startUninstallActivity(context, packageName);
			} else if (action.equals("liqu.intent.action.APK_PACKAGE_UNINSTALLED")) {
				String packageName = intent.getStringExtra("extra_package_name");
				if (StringUtil.isEmpty(packageName)) {
					return;
				}
				// Only packages recorded by the signatures branch start a download, once. Other
				// uninstalls are ignored.
				App app = mPendingDownloadMap.remove(packageName);
				if (app == null) {
					return;
				}
				GlobalUtil.shortToast(context, getString(R.string.update_toast_signatures_download, app.mName));
				// The listener only logs when state is 0 and the id is non-negative; the lists and
				// tabs are not changed here.
				Helper.downloadFile(context, 0, app.mDownloadUrl, packageName, app.mName, app.mSize, app.mIconUrl,
						app.mVersionName, new Helper.OnDownloadFileListener() {
							@Override
							public void onDownload(long downloadId, int state) {
								if (state == 0 && downloadId >= 0) {
									LQLog.logE("Run here");
								}
							}
						});

			} else if (action.equals("liqu.intent.action.UPDATE_IGNORE_ADD")) {

				String packageName = intent.getStringExtra("extra_package_name");
				// A missing version extra is stored as -1.
				int versionCode = intent.getIntExtra("extra_version_code", -1);
				// The database write runs in the background; the lists and tabs change only in
				// onPostExecute when the write succeeded.
				new UpdateIgnoreAddTask(packageName, versionCode).execute();

			} else if (action.equals("liqu.intent.action.UPDATE_IGNORE_REMOVE")) {

				String packageName = intent.getStringExtra("extra_package_name");
				new UpdateCancleIgnoreAddTask(packageName).execute();

			} else if (action.equals("liqu.intent.action.AUTO_UPDATE")) {
				 Toast.makeText(getActivity(), "自动更新", Toast.LENGTH_SHORT).show();

			} else if (action.equals("liqu.intent.action.APK_PACKAGE_INSTALLED")) {

				// Re-sends the current lists to both pages and refreshes the tab counts without
				// contacting the server.
				mUpdateListFragment.setData(mUpdateList);
				mIgnoreListFragment.setData(mIgnoreList);
				changeNum(mUpdateList.size(), mIgnoreList.size());

			}

		}
	};


	/**
	 * 服务端数据获取回调.
	 */
	private OnCacheListener mOnCacheListener = new OnCacheListener() {

		@Override
		public void onCacheSuccess(int requestId, RequestInfo request, Object data) {

			// Request REQUEST_ID_LIST is the update list registered in refreshData. Its success builds the
			// lists and then asks for patches. The pages are rebuilt from the patch callbacks,
			// or at once when no listed app is installed.
			if (requestId == UIConstants.REQUEST_ID_LIST) {

				/********************** 服务器返回的应用更新数据 ****************************/
				AppListWrapper wrapper = ApiResponse.getAppList((String) data);

				// On an unusable reply the data-error view is shown and neither the patch request
				// nor the pager rebuild happens.
				if (wrapper == null || wrapper.mAppList == null) {
					changeDataErrorViewState(false);
					return;
				}
				// 本地缓存数据
				DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

				// Read on the main thread from a fresh DatabaseHelper; this map, not mIgnoreMap,
				// decides the split.
				Map<String, IgnoreUpdate> ignoreUpdateMap = databaseHelper.getIgnoreUpdateMap();

				mUpdateList = new ArrayList<IItem>();
				mIgnoreList = new ArrayList<IItem>();
				for (App app : wrapper.mAppList) {

					// The split tests only the package key, so an app is ignored whatever version
					// the stored IgnoreUpdate holds.
					if (ignoreUpdateMap.containsKey(app.mPackageName)) {
						mIgnoreList.add(app);
					} else {
						mUpdateList.add(app);
					}
				}

				// Published statically because setData reads Helper's fields, not this callback's
				// locals, when it rebuilds the pages.
				Helper.updateList = mUpdateList;
				Helper.ignoreList = mIgnoreList;
				Helper.ignoreMap=ignoreUpdateMap;

				Helper.sendUpdateNumChangeBroadcast(LocalBroadcastManager.getInstance(getActivity()), mUpdateList.size());
				// The full server list, ignored apps included, is passed on for patch lookup.
				requestPatchList(wrapper.mAppList);
			} else if (requestId == REQUEST_ID_PATCH_LIST) {
				List<Patch> patches = ApiResponse.getPatchList((String) data);
				// Patches are saved both in the database and in the application object; any
				// exception is logged and the pages are rebuilt anyway.
				if (patches != null && patches.size() > 0) {
					try {
						DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
						databaseHelper.addToPatach(patches);
						MarketApplication application = (MarketApplication) getActivity().getApplication();
						application.putPatch(patches);
					} catch (Exception e) {
						LQLog.logE(e.toString(), e);
					}
				}
				mContentRootView.setVisibility(View.VISIBLE);

				changeLoadingViewState(true);
				setData();
				mUpdateListFragment.setData(mUpdateList);
			}
		}

		@Override
		public void onCacheFailed(int requestId, RequestInfo request, CacheException error) {

			if (requestId == UIConstants.REQUEST_ID_LIST) {
				changeErrorViewState(false);
				// A reply saying the app does not exist gives the update page null data; every
				// other list failure puts that page in its error state.
				if (error.getErrorCode() == CacheException.ERROR_CODE_APP_NOT_EXISTS) {
					mUpdateListFragment.setData(null);
				} else {
					mUpdateListFragment.changeErrorViewState(false);
				}
			} else if (requestId == REQUEST_ID_PATCH_LIST) {
				mContentRootView.setVisibility(View.VISIBLE);
				changeLoadingViewState(true);
				setData();
				mUpdateListFragment.setData(mUpdateList);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before any view exists because setData clears and refills it.
		mList = new ArrayList<IItem>();
		mPendingDownloadMap = new ConcurrentHashMap<String, App>();
		// 注册广播接收器
		registerIntentReceivers();
		loadFromArguments();

		// When the auto-update setting is on, the service is started each time this fragment is
		// created.
		if (getSettings().isAutoUpdate()) {
		Intent intent=	new Intent(getActivity(), AutoUpdateService.class);
		getActivity().startService(intent);
		}
		mDatabaseHelper = new DatabaseHelper(getActivity());
	}

	private void loadFromArguments() {
		if (getArguments() == null) {
			return;
		}
		mIntentTo = getArguments().getInt("intent_page", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// setData, called just below, reassigns both lists from Helper, so the pages end up
		// showing Helper's lists.
		if (savedInstanceState != null) {
			mUpdateList = (List<IItem>) savedInstanceState.get("update");
			mIgnoreList = (List<IItem>) savedInstanceState.get("ignore");
		}
		View rootView = inflater.inflate(R.layout.fragment_updateignor_list, null);
		setupViews(inflater, rootView);

		// On a first start Helper's lists may still be null, so this call hides the content and
		// shows an error view until a reply arrives.
		setData();
		// The download tab also counts the unfinished downloads (onChange).
		MarketApplication.getInstance().registerDownloadCountChangeListener(this);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		MarketApplication.getInstance().unregisterDownloadCountChangeListener(this);
		super.onDestroyView();
	}

	@Override
	protected void setupData() {

		super.setupData();
		refreshData();
	}

	/**
	 * Each call makes three new page fragments and a new adapter, in the order update, downloads,
	 * ignored, which matches tab1 to tab3 and the mIntentTo index. Null Helper values are replaced
	 * by empty collections for the fields only.
	 */
	public void setData() {

		mUpdateList =Helper.updateList;
		mIgnoreList = Helper.ignoreList;
		mIgnoreMap = Helper.ignoreMap;

		if (mUpdateList == null) {
			mUpdateList = new ArrayList<IItem>();
		}

		if (mIgnoreList == null) {
			mIgnoreList = new ArrayList<IItem>();
		}
		if (mIgnoreMap == null) {
			mIgnoreMap = new ConcurrentHashMap<String, IgnoreUpdate>();
		}
		mUpdateListFragment = new NewManageUpdateListFragment(mUpdateList,true);

		mIgnoreListFragment = new NewManageUpdateListFragment(mIgnoreList,false);
		mDownloadFragment = new DownloadFragment();
		mDownloadFragment.setRecommendListener(this);
		mUpdateListFragment.isShowUpdateAllButton(true);
		mIgnoreListFragment.isShowUpdateAllButton(false);

		List<Fragment> list = new ArrayList<Fragment>();
		list.add(mUpdateListFragment);
		list.add(mDownloadFragment);
		list.add(mIgnoreListFragment);

		pagerTitle.setTitles(list.size(), mViewPager,
				new TextView[] { tab1, tab2, tab3 });

		pagerTitle.setFragments(list);

		PagerAdapter adapter = new PagerAdapter(getFragmentManager(), list);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(mIntentTo);
		mViewPager.setOffscreenPageLimit(3);

		// Tests Helper, not the fields, so the empty lists put in above still count as "not
		// loaded"; network availability then picks the data-error view or the network-error view.
		if (Helper.updateList == null || Helper.ignoreList == null) {
			mContentRootView.setVisibility(View.GONE);
			if (NetworkUtil.isNetworkAvailable(getActivity())) {
				changeDataErrorViewState(false);
			} else {
				changeErrorViewState(false);
			}
		}

		changeNum(mUpdateList.size(), mIgnoreList.size());

		mList.clear();
		UpdateIgnore ignoreMarker = new UpdateIgnore();
		ignoreMarker.mNum = (mIgnoreList == null ? 0 : mIgnoreList.size());
		mList.addAll(mUpdateList);
		mList.add(ignoreMarker);
		if (mUpdateList.isEmpty() && mIgnoreList.isEmpty()) {
			// The host activity is cast to UpdateActivity, so this fragment expects to be hosted
			// there.
			if(getActivity()!=null) {
			((UpdateActivity) getActivity()).changeTitleCount(0);
			}
		} else {
			if(getActivity()!=null) { 
			((UpdateActivity) getActivity()).changeTitleCount(mUpdateList.size());
			}
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The casts hold because the lists built in this class are ArrayLists.
		outState.putSerializable("update", (Serializable) mUpdateList);
		outState.putSerializable("ignore", (Serializable) mIgnoreList);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View view) {

		super.setupViews(inflater, view);

		mContentRootView = (LinearLayout) view.findViewById(R.id.content_root);
		mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
		pagerTitle = (DetailPagerTitleStrip) view.findViewById(R.id.pager_title);
		tab1 = (TextView) view.findViewById(R.id.detail_tab1);
		tab2 = (TextView) view.findViewById(R.id.detail_tab2);
		tab3 = (TextView) view.findViewById(R.id.detail_tab3);

	}

	/**
	 * For example updateSize 3 gives the update label followed by "(3)", while 0 leaves the bare
	 * label; tab 2 is set by onChange and onDownLoad instead.
	 */
	public void changeNum(int updateSize, int ignoreSize) { // 修改标签上的数字
		if (getActivity() != null) {
			String t = getActivity().getResources().getString(R.string.manage_update_tab_update);
			if (updateSize > 0) {
				t += "(" + updateSize + ")";
			}
			tab1.setText(t);
			t = getActivity().getResources().getString(R.string.manage_update_tab_ignore);
			if (ignoreSize > 0) {
				t += "(" + ignoreSize + ")";
			}
			tab3.setText(t);
		}
	}

	/**
	 * 刷新数量
	 */
	public void refreshListState() {
		if (mUpdateList.isEmpty()) {
			changeEmptyViewState(false);
		}
			((UpdateActivity) getActivity()).changeTitleCount(mUpdateList.size());
			
		// 数量改变广播
		Helper.sendUpdateNumChangeBroadcast(LocalBroadcastManager.getInstance(getActivity()), mUpdateList.size());

	}

	@Override
	public View[] getContentViews() {

		return super.getContentViews();
	}

	/**
	 * Writes the ignore entry in the background; on success the app moves from the update list to
	 * the front of the ignored list.
	 */
	private class UpdateIgnoreAddTask extends AsyncTask<Void, Void, Boolean> {

		private String mPackageName;
		private int mVersionCode;
		private LoadingDialog mDialog;

		public UpdateIgnoreAddTask(final String packageName, final int versionCode) {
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
				// The map is updated even when the package is not in the update list; in that case
				// no list or tab changes.
				mIgnoreMap.put(mPackageName, new IgnoreUpdate(mPackageName, mVersionCode));

				Iterator<IItem> it = mUpdateList.iterator();
				while (it.hasNext()) {
					// The cast relies on the update list holding only App items, which the list
					// callback guarantees.
					App app = (App) it.next();
					if (StringUtil.equals(app.mPackageName, mPackageName)) {
						it.remove();
						// Inserted at index 0 so the most recently ignored app is listed first.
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
			IgnoreUpdate ignoreUpdate = new IgnoreUpdate();
			ignoreUpdate.mPackageName = mPackageName;
			ignoreUpdate.mVersionCode = mVersionCode;
			DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
			return databaseHelper.addToIgnoreUpdate(ignoreUpdate);
		}

	}

	/**
	 * Removes the ignore entry in the background; on success the app is appended to the end of the
	 * update list.
	 */
	private class UpdateCancleIgnoreAddTask extends AsyncTask<Void, Void, Boolean> {

		private String mPackageName;
		private LoadingDialog mDialog;

		public UpdateCancleIgnoreAddTask(final String packageName) {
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
				mIgnoreMap.remove(mPackageName);
				Iterator<IItem> it = mIgnoreList.iterator();
				while (it.hasNext()) {
					App app = (App) it.next();
					if (StringUtil.equals(app.mPackageName, mPackageName)) {
						it.remove();
						mUpdateList.add(app);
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

			DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
			return databaseHelper.removeFromIgnoreUpdate(mPackageName);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterIntentReceivers();
	}

	@Override
	public void onChange(int size) {
		// Tab 2 shows the sum of both counts. downloading 2 and downloaded 3 give "(5)".
		downloading = size;
		String t = getActivity().getResources().getString(R.string.download_title_);
		// For example size 2 with downloaded 3 sets tab 2 to "(5)" after the label.
		if (downloading + downloaded > 0) {
			t += "(" + (downloading + downloaded) + ")";
		}
		tab2.setText(t);
	}

	@Override
	public void onDownLoad(String size) {

		// The count arrives as text; Integer.parseInt throws NumberFormatException on non-numeric
		// input.
		downloaded = Integer.parseInt(size);
		String t = getActivity().getResources().getString(R.string.download_title_);
		if (downloading + downloaded > 0) {
			t += "(" + (downloading + downloaded) + ")";
		}
		tab2.setText(t);
	}

	/**
	 * Reads the ignore map and builds the update parameters off the main thread; an empty
	 * parameter string puts the update page in its empty state and sends no request.
	 */
	protected void refreshData() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				mIgnoreMap = mDatabaseHelper.getIgnoreUpdateMap();

				return Helper.getUpdateParams(getActivity());
			}

			@Override
			protected void onPostExecute(String packages) {

				if (StringUtil.isEmpty(packages)) {
					mUpdateListFragment.changeEmptyViewState(false);
					return;
				}

				// The reply comes back to mOnCacheListener under REQUEST_ID_LIST.
				RequestInfo requestInfo = ApiRequest.getAppUpdateListRequest(Utils.getLocalLanguage(), packages);
				CacheManager.getInstance(getActivity()).register(UIConstants.REQUEST_ID_LIST, requestInfo,
						mOnCacheListener);

			}

		}.execute();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics page time covers only the visible
		// period.
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());;
	}
	/**
	 * Builds one comma-separated entry per installed app in the form package|apk MD5|server
	 * versionCode|installed versionCode, e.g. two installed apps a and b give
	 * "a|<md5>|5|3,b|<md5>|2|1".
	 */
	private void requestPatchList(final List<App> list) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				StringBuffer packageInfo = new StringBuffer();
				for (App app : list) {
					try {
						App installedApp = ApkUtil.getInstalledApp(getActivity(), app.mPackageName, true, false, false);
						// Apps that are not installed add no entry; an exception for one app is
						// logged and the loop goes on with the next.
						if (installedApp == null) {
							continue;
						}

						// The comma goes only between entries, so the string has no leading or
						// trailing separator.
						if (packageInfo.length() > 0) {
							packageInfo.append(",");
						}
						packageInfo.append(app.mPackageName);
						packageInfo.append("|");
						packageInfo.append(MD5.getFileMD5(new File(installedApp.mFilePath)));
						packageInfo.append("|");
						packageInfo.append(app.mVersionCode);
						packageInfo.append("|");
						packageInfo.append(installedApp.mVersionCode);
					} catch (Exception e) {
						LQLog.logE(e.toString(), e);
					}
				}
				return packageInfo.toString();
			}

			@Override
			protected void onPostExecute(String data) {
				// With no installed app the string is empty and no patch request is registered:
				// the pages are rebuilt as after a patch reply.
				if (data.length() > 0) {
					RequestInfo requestInfo = ApiRequest.getPatchListRequest(data);
					CacheManager.getInstance(getActivity()).register(REQUEST_ID_PATCH_LIST, requestInfo, mOnCacheListener);
				} else {
					mContentRootView.setVisibility(View.VISIBLE);
					changeLoadingViewState(true);
					setData();
					mUpdateListFragment.setData(mUpdateList);
				}
			}
		}.execute();
	}
}
