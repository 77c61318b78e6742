/*
 * Reacts to two broadcasts: after boot it starts the web suite server, and on the custom
 * high-download action carrying a package name it requests that one app's list entry through the
 * cache manager. When the response arrives, the listener opens the app detail screen in a new
 * task. The listener has no context of its own, so it uses the context stored by the latest
 * onReceive call.
 */
package com.android.apktouch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.websuite.WebSuiteHelper;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.cache.OnCacheListener;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.ui.activity.AppDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class HighDownloadReceiver extends BroadcastReceiver {
	/**
	 * Set on each onReceive and read later by the listener callback, which runs after onReceive
	 * has returned.
	 */
	private Context mContext;
	public static final int VIEW_TYPE_APP = 1;
	private static final int REQUEST_ID_HIGHDOWN =  6;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		mContext = context;
		LQLog.logD("receive action: " + action);
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			WebSuiteHelper.startWebSuiteServer(context);
		}else if (action.equals("liqu.intent.action.HIGHDOWNLOAD")) {
			String packageName = intent.getStringExtra("packageName");
			// A missing or empty package name sends no request.
			if (StringUtil.isEmpty(packageName)) {
				return;
			}
			
			List<String> packageNames = new ArrayList<String>();
			packageNames.add(packageName);
			RequestInfo reqInfo = ApiRequest.getAppListByPackageRequest(packageNames,null);
			// Registering under ID 6 sends the result to mOnCacheListener, whose success callback
			// checks for that same ID.
			CacheManager.getInstance(MarketApplication.getInstance()).register(REQUEST_ID_HIGHDOWN, reqInfo, mOnCacheListener);
		
		}
	}
	private OnCacheListener mOnCacheListener = new OnCacheListener() {

		@Override
		public void onCacheSuccess(int requestID, RequestInfo requestInfo,
				Object resp) {

			if (requestID == REQUEST_ID_HIGHDOWN) {

				// Takes only the first app in the parsed list, since the request asked for a
				// single package.
				App detail = ApiResponse.getAppList((String) resp).mAppList.get(0);
				Intent i = new Intent(mContext, AppDetailActivity.class);
				i.putExtra("extra_id", detail.mId);
				i.putExtra("extra_title", detail.mName);
				i.putExtra("extra_view_type", VIEW_TYPE_APP);
				i.putExtra("extra_show_go_home", true);
				i.putExtra("extra_is_highdown", true);
				// Required because a broadcast receiver's context is not an activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);

			}
		}

		// On failure nothing is shown.
		@Override
		public void onCacheFailed(int requestID, RequestInfo requestInfo,
				CacheException e) {

		}
	};
}
