/*
 * Lists the installed apps, minus the market app itself, for uninstalling, and keeps that list in
 * step with install and uninstall broadcasts. A LoadThread reads the installed apps off the main
 * thread and then posts the sort back through mManagerHandler. That handler also polls MSG_LOADED
 * until mLoaded is set, then ends the loading view and updates the activity's title count.
 * mAppList is shared by the adapter, the sort and the broadcast receiver, which changes it under
 * its own lock. onMoreOperateClick sorts the shown list again with a new comparator.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.util.ApkUtil;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import com.android.apktouch.MarketConstants;
import com.android.apktouch.R;
import com.android.apktouch.ui.activity.ManageAppUninstallActivity;
import com.android.apktouch.ui.adapter.ManageAppUninstallAdapter;
import com.android.apktouch.ui.util.ComparatorFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class ManageAppUninstallFragment extends BaseListFragment {

	private BaseAdapter<IItem> mAdapter;
	private List<IItem> mAppList;

	// Created once in onCreate and reused whenever the date order is chosen again, so switching
	// back to date builds no new comparator.
	private Comparator<App> mDateComparator;
	/** The order chosen in the more-operations dialog; install date, newest first, until then. */
	private Comparator<App> mComparator;

	private LoadThread mLoadThread;

	// Becomes true only after the first sort has filled mAppList and is never reset. After that,
	// setupData returns at once and the receiver starts applying broadcasts.
	private volatile boolean mLoaded;

	private final int MSG_LOADED = 1;
	private Handler mManagerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADED:
				// keep polling until the load thread has finished
				if (!mLoaded) {
					this.sendEmptyMessageDelayed(MSG_LOADED, 100);
				} else {
					changeLoadingViewState(true);
					FragmentActivity activity = getActivity();
					if (activity != null) {
						((ManageAppUninstallActivity) activity)
								.changeTitleCount(mAppList.size());
					}
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppList = new ArrayList<IItem>();
		// The adapter is bound to mAppList here, so every later change must alter this list rather
		// than replace it.
		mAdapter = new ManageAppUninstallAdapter(getActivity(), mAppList);

		mDateComparator = ComparatorFactory.createComparator(ComparatorFactory.ORDER_MANAGE_BY_DATE, ComparatorFactory.SORT_ORDER_DESC);
		mComparator = mDateComparator;

		// Registered in onCreate and unregistered in onDestroy, so broadcasts keep arriving while
		// the view is destroyed and recreated.
		registerIntentReceivers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterIntentReceivers();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
		filter.addAction("liqu.intent.action.APK_PACKAGE_UNINSTALLED");
		filter.addAction("liqu.intent.action.APK_INSTALLING");
		filter.addAction("liqu.intent.action.APK_UNINSTALLING");
		getLocalBroadcastManager().registerReceiver(mApplicationsReceiver,
				filter);
	}

	private void unregisterIntentReceivers() {
		getLocalBroadcastManager().unregisterReceiver(mApplicationsReceiver);
	}

	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts before the first load are dropped, because showSorted will replace the
			// whole list anyway.
			if (mLoaded) {
				String packageName = intent
						.getStringExtra("extra_package_name");
				String action = intent.getAction();
				if (action
						.equals("liqu.intent.action.APK_PACKAGE_INSTALLED")) {
					performInstall(context, packageName);
				} else if (action
						.equals("liqu.intent.action.APK_PACKAGE_UNINSTALLED")) {
					performUninstall(packageName);
				}
				// All four actions reach this point; the installing and uninstalling actions
				// change no data and only refresh the rows and the count.
				mAdapter.notifyDataSetChanged();
				((ManageAppUninstallActivity) getActivity()).changeTitleCount(mAppList.size());
			}
		}

		private void performInstall(Context context, String packageName) {
			App app = ApkUtil.getInstalledApp(context, packageName, true,
					false, false);
			if (app != null) {
				synchronized (mAppList) {
					// A new app goes to the top whatever the current comparator is, so the list
					// stays out of order until the next sort.
					mAppList.add(0, app);
				}
			}

		}

		private void performUninstall(String packageName) {
			synchronized (mAppList) {
				Iterator<IItem> iter = mAppList.iterator();
				while (iter.hasNext()) {
					// Every item is cast to App; only the first entry with a matching package name
					// is removed.
					App app = (App) iter.next();
					if (app.mPackageName.equals(packageName)) {
						iter.remove();
						break;
					}
				}
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, null);
		setupViews(inflater, rootView);
		return rootView;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View rootView) {
		super.setupViews(inflater, rootView);
		getListView().addHeaderView(
				inflater.inflate(R.layout.include_list_space, null),
				null, false);
		getListView().setAdapter(mAdapter);
		getListView().performLoadFinish(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupData();
	}

	@Override
	protected void setupData() {
		if (mLoaded)
			return;
		changeLoadingViewState(false);
		setupAppData();
	}

	private void setupAppData() {
		// There are three cases. With no thread yet, one is started. If a finished thread has
		// loaded the list, MSG_LOADED is only replayed to refresh the views. If a finished thread
		// has not loaded it, a new thread is started. While a thread is still running, nothing
		// happens.
		if (mLoadThread == null) {
			try {
				mLoadThread = new LoadThread();
				mLoadThread.start();
			} catch (Exception e) {
				LQLog.logE(e.getMessage(), e);
			}
		} else if (!mLoadThread.isAlive()) {
			if (mLoaded) {
				mManagerHandler.sendEmptyMessage(MSG_LOADED);
			} else {
				try {
					mLoadThread = new LoadThread();
					mLoadThread.start();
				} catch (Exception e) {
					LQLog.logE(e.getMessage(), e);
				}
			}
		}
	}

	private class LoadThread extends Thread {
		@Override
		public void run() {
			List<App> data = ApkUtil.getInstalledAppList(getActivity(), false,
					false, false);
			// the market app itself is not offered for uninstall
			Iterator<App> iter = data.iterator();
			while (iter.hasNext()) {
				App app = iter.next();
				if (StringUtil.equals(app.mPackageName,
						MarketConstants.PACKAGE_NAME)) {
					iter.remove();
					break;
				}
			}
			// sort refills mAppList, the adapter's list, so it runs on the main thread.
			mManagerHandler.post(new Runnable() {
				@Override
				public void run() {
					sort(data);
					mLoaded = true;
				}
			});
			// The Runnable above is queued before this message on the same handler, so the sort
			// normally runs first and this MSG_LOADED already finds mLoaded set.
			mManagerHandler.sendEmptyMessage(MSG_LOADED);
		}
	}

	// Any value other than 0 and 2 falls back to the shared date comparator, newest first. Size
	// sorts descending, and name uses the factory's default order.
	public void onMoreOperateClick(int sortType) {
		// The rows of R.array.manage_uninstall_more_operate: 0 name, 1 install date, 2 size.
		mComparator = sortType == 0 ? ComparatorFactory.createComparator(ComparatorFactory.ORDER_MANAGE_BY_NAME)
				: sortType == 2 ? ComparatorFactory.createComparator(ComparatorFactory.ORDER_MANAGE_BY_SIZE, ComparatorFactory.SORT_ORDER_DESC) : mDateComparator;
		// A copy is passed because showSorted clears mAppList before adding the sorted data back.
		// Passing mAppList itself would leave it empty.
		sort(new ArrayList<IItem>(mAppList));
	}

	private void sort(List data) {
		showSorted(data);
	}

	private void showSorted(List<App> data) {
		// An empty list skips sorting but still clears mAppList, so an empty result shows an empty
		// list.
		if (data.size() > 0) {
			Collections.sort(data, mComparator);
		}
		synchronized (mAppList) {
			mAppList.clear();
			mAppList.addAll(data);
		}
		// showSorted runs on the main thread, so the adapter is notified with the change.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public ArrayAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}
}
