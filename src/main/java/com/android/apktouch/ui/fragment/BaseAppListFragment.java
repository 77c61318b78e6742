/*
 * Base list fragment that redraws its BaseAdapter when local broadcasts report an install, an
 * uninstall, a failed install or a finished download. The receiver is registered in onResume and
 * removed in onPause. getAdapter exposes the same adapter to BaseListFragment's handler.
 */
package com.android.apktouch.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqucn.adapter.BaseAdapter;
import android.widget.ArrayAdapter;

public class BaseAppListFragment extends BaseListFragment {

	/**
	 * Subclasses assign this. While it is null, both the receiver and onResume skip the redraw.
	 */
	protected BaseAdapter mAdapter;
	private BroadcastReceiver mBaseAppListReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onResume() {
		// super.onResume also registers BaseListFragment's download receiver, and onPause removes
		// both receivers.
		super.onResume();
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

	@Override
	public ArrayAdapter getAdapter() {
		return mAdapter;
	}
}
