/*
 * Runs a check loop on a main-thread Handler every 10 seconds while the service lives. Each tick
 * reads the auto-update rows from the database. If the cached update list is empty or stale, the
 * tick rebuilds it asynchronously. Otherwise, on Wi-Fi with battery above 30, it starts downloads
 * for the cached apps. getUpdateList fills mUpdateList by matching the rows against
 * Helper.updateList by package name. updateAll reads a copy of that list on a background thread
 * and queues a full download or a patch download per app.
 */
package com.android.apktouch.service;

import android.app.Service;
import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.DeviceUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.NetworkUtil;
import android.liqucn.util.StringUtil;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.provider.PackageState;
import com.android.apktouch.ui.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class AutoUpdateService extends Service {
	/**
	 * Cache of the apps to update, filled only by getUpdateList and read only through the copy
	 * made in updateAll.
	 */
	private List<IItem> mUpdateList;
	/** The number of auto-update rows mUpdateList was last built from. */
	private int mRowCount;
	private static Runnable runnable;
	private Handler handler;
	List<IgnoreUpdate> mAutoUpdateRows;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mUpdateList = new ArrayList<IItem>();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LQLog.logD("开启自动更新服务");
		if (handler != null) {
			// A new start replaces the running check, so onDestroy has only one to remove.
			handler.removeCallbacks(runnable);
		}
		handler = new Handler();
		// The runnable posts itself again at its end, so it keeps running every 10 seconds until
		// onDestroy or a later onStart removes it.
		runnable = new Runnable() {
			@Override
			public void run() {
				mAutoUpdateRows = new DatabaseHelper(AutoUpdateService.this)
						.getAllAutoUpdate();
				// Rebuilds the cache when it is empty or the number of database rows differs from the
				// number it was built from (rows of apps with no update add nothing to it). Only
				// counts are compared, so equal sizes count as current.
				if (mUpdateList != null && mUpdateList.size() == 0 ||
						mUpdateList != null
						&& (mRowCount > mAutoUpdateRows.size() || mRowCount < mAutoUpdateRows.size())) {
					mUpdateList.clear();
					mRowCount = mAutoUpdateRows.size();
					getUpdateList();
				} else if (mUpdateList == null) {
					mUpdateList = new ArrayList<IItem>();
					getUpdateList();
				} else {
					// This branch is reached only when the cache holds apps and the row count is
					// unchanged. Wi-Fi and a battery level above 30 are both required, or the tick
					// only reschedules.
					if (NetworkUtil.isWifiNetworkAvailable(AutoUpdateService.this)
							&& DeviceUtil.getBattery(AutoUpdateService.this) > 30) {
						updateAll();
					}
				}
				handler.postDelayed(this, 10000);
			}
		};
		// The first check runs 10 seconds after the start, not at once.
		handler.postDelayed(runnable, 10000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LQLog.logD("夜间自动更新服务销毁");
		handler.removeCallbacks(runnable);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * The background step asks Helper for the update parameters. onPostExecute runs on the main
	 * thread, and only a non-empty result lets the cache be filled. It then pairs every database
	 * row with every entry of Helper.updateList that has the same package name. A package that
	 * appears twice in either list is added once per matching pair.
	 */
	private void getUpdateList() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return Helper.getUpdateParams(AutoUpdateService.this);
			}

			@Override
			protected void onPostExecute(String result) {
				if (StringUtil.isNotEmpty(result)) {
					final List updates = Helper.updateList;
					if (mAutoUpdateRows != null && updates != null) {
						for (int i = 0; i < mAutoUpdateRows.size(); i++) {
							for (int k = 0; k < updates.size(); k++) {
								if (mAutoUpdateRows.get(i).mPackageName
										.equals(((App) updates.get(k)).mPackageName)) {
									mUpdateList.add((App) updates.get(k));
								}
							}
						}

					}
				}
			}
		}.execute();
	}

	/**
	 * Every app whose package is already downloading, paused, waiting, installing or updating is
	 * skipped. A download starts only if the offered version code is above the installed one.
	 */
	private void updateAll() {
		// A copy, so a tick that clears or refills the list meanwhile does not disturb the loop.
		final List<IItem> updateList = new ArrayList<IItem>(mUpdateList);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				final MarketApplication application = (MarketApplication) getApplication();
				for (int i = 0; i < updateList.size(); i++) {
					final App app = (App) updateList.get(i);
					PackageState packageState = PackageInfos.getPackageState(
							AutoUpdateService.this, app.mPackageName);
					if (null == packageState
							|| (packageState != PackageState.INSTALL_DOWNLOADING
									&& packageState != PackageState.INSTALL_DOWNLOADING_PAUSED
									&& packageState != PackageState.INSTALL_WAIT
									&& packageState != PackageState.INSTALLING
									&& packageState != PackageState.UPDATE_DOWNLOADING
									&& packageState != PackageState.UPDATE_DOWNLOADING_PAUSED
									&& packageState != PackageState.UPDATE_WAIT && packageState != PackageState.UPDATING)) {
						if (app.mVersionCode > ApkUtil.getVersionCode(
								AutoUpdateService.this, app.mPackageName)) {
							Patch patch = application.getPatch(app.mPackageName);
							// With no patch known to the application, type 0 downloads the full
							// APK from the app's URL. Otherwise type 2 downloads the patch from
							// the patch URL. The other arguments are the same in both calls.
							if (patch == null) {
								DownloadManager.getInstance(
										AutoUpdateService.this).downloadFile(
										0,
										app.mDownloadUrl, app.mName,
										app.mPackageName,
										app.mIconUrl,
										app.mVersionName);
							} else {
								DownloadManager.getInstance(
										AutoUpdateService.this).downloadFile(
										2,
										patch.mDownUrl, app.mName,
										app.mPackageName,
										app.mIconUrl,
										app.mVersionName);
							}
							publishProgress();
						}
					}
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
			}

			@Override
			protected void onPostExecute(Boolean result) {
			}
		}.execute();
	}
}
