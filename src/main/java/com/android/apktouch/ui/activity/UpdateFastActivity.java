/*
 * Hosts a NewUpdateFastFragment as the single pane of a fast-update screen, set up like the
 * regular update screen with its own title. The static isFast flag is set in onCreate and cleared
 * in onDestroy, so other code can read whether this screen is alive. setupData hides the loading
 * view and then reads update parameters off the main thread, showing the empty view when none are
 * found.
 */
package com.android.apktouch.ui.activity;

import android.liqucn.util.StringUtil;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.apktouch.R;
import com.android.apktouch.ui.fragment.NewUpdateFastFragment;
import com.android.apktouch.ui.util.Helper;

public class UpdateFastActivity extends BaseSinglePaneActivity {
	public static boolean isFast = false;
	/**
	 * 更新列表Fragment
	 */
	private NewUpdateFastFragment mUpdateFragment;

	@Override
	protected int getStatusBarColor() {
		return getResources().getColor(R.color.title_bar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActivityHelper().setTitleBarTitle(getString(R.string.manage_title_update_fast));
		getActivityHelper().setTitleBarBackButton();

		if (getIntent().getBooleanExtra("extra_show_go_home", false)) {
			getActivityHelper().setFloatViewHomeButton();
		}

		// 取消通知栏上可更新通知
		Helper.cancelUpdateNotification(this);
		isFast = true;
	}

	@Override
	protected Fragment onCreatePane() {
		mUpdateFragment = new NewUpdateFastFragment();
		return mUpdateFragment;
	}

	@Override
	protected void protectApp() {
		finish();
	}

	@Override
	public void onDestroy() {
		isFast = false;
		super.onDestroy();
	}

	@Override
	protected void setupData() {
		if (mUpdateFragment != null) {
			mUpdateFragment.changeLoadingViewState(false);
		}
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				// Runs on a background thread; its result reaches onPostExecute on the main
				// thread.
				return Helper.getUpdateParams(UpdateFastActivity.this);
			};

			@Override
			protected void onPostExecute(String result) {
				// 没有更新参数时显示空视图
				if (StringUtil.isEmpty(result)) {
					mUpdateFragment.changeEmptyViewState(false);
				}
			};
		}.execute();
	}

	/**
	 * count is not used; the title is reset to the fixed fast-update string.
	 */
	public void changeTitleCount(int count) {
		getActivityHelper().setTitleBarTitle(getString(R.string.manage_title_update_fast));
	}
}
