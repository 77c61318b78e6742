/*
 * Base fragment that switches among full-screen states: loading, network error, data error, empty
 * and content. setupViews finds these views by fixed ids. Each change method makes one state
 * visible and sets the others to GONE, and subclasses supply the content views through
 * getContentViews. The retry buttons return to loading and call setupData, which subclasses
 * override to request data. onCreate fetches the singleton managers, so the getters return null
 * before it runs, and onDestroy unregisters this fragment from the cache manager.
 */
package com.android.apktouch.ui.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.R;
import com.android.apktouch.Settings;
import com.android.apktouch.account.Account;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.cache.OnCacheListener;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.util.GlobalUtil;

public abstract class BaseFragment extends Fragment implements OnCacheListener {

	public View mLoadingView;
	private View mErrorView;
	private View mDataErrorView;

	/**
	 * The empty view is inflated lazily from this stub. Until getEmptyView is called, mEmptyView
	 * stays null and the change methods skip it.
	 */
	private ViewStub mEmptyViewStub;
	private View mEmptyView;

	private LocalBroadcastManager mLocalBroadcastManager;

	private CacheManager mCacheManager;
	private Account mAccount;
	private Settings mSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mCacheManager = CacheManager.getInstance(getActivity());
		mAccount = Account.getInstance(getActivity());
		mSettings = Settings.getInstance(getActivity());
	}

	protected void setupViews(LayoutInflater inflater, View contentView) {
		mLoadingView = contentView.findViewById(R.id.fullscreen_loading_root);

		// 空界面
		mEmptyViewStub = (ViewStub) contentView.findViewById(R.id.fullscreen_empty_viewstub);

		// 网络错误界面
		mErrorView = contentView.findViewById(R.id.fullscreen_error_root);
		// The error root is optional, but when it exists it must contain btn_retry and
		// btn_set_network, which are used without null checks.
		if (mErrorView != null) {
			// retry 按钮
			View retryView = mErrorView.findViewById(R.id.btn_retry);
			retryView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					changeLoadingViewState(false);
					// 重新从网络请求数据
					setupData();
				}
			});

			// 设置网络按钮
			TextView setNetworkButton = (TextView) mErrorView.findViewById(R.id.btn_set_network);
			// setFlags replaces all paint flags with underline and anti-alias only.
			setNetworkButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			setNetworkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    GlobalUtil.startSetNetwork(view.getContext());
				}
			});
		}

		// 读本地缓存数据错误
		mDataErrorView = contentView.findViewById(R.id.fullscreen_data_error_root);
		if (mDataErrorView != null) {
			// retry 按钮
			View retryView = mDataErrorView.findViewById(R.id.btn_load_data_retry);
			retryView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					changeLoadingViewState(false);
					// 重新从网络请求数据
					setupData();
				}
			});
		}
	}

	public View getEmptyView() {
    	// A ViewStub can be inflated only once, so the result is cached and returned on later
    	// calls.
    	if(mEmptyView == null && mEmptyViewStub != null) {
    		mEmptyView = mEmptyViewStub.inflate();
    	}
    	return mEmptyView;
	}

	public void changeViewState(int state, View... views) {
		// A null array, such as the one the base getContentViews returns, leaves content
		// untouched. Null elements are also skipped.
		if (views == null) {
			return;
		}
		for (View v : views) {
			if (v != null) {
				v.setVisibility(state);
			}
		}
	}

	/**
	 * finished true shows content, while false shows the loading view. Either way the error, empty
	 * and data-error views are hidden.
	 */
	public void changeLoadingViewState(boolean finished) {
		if (finished) {
			changeViewState(View.GONE, mLoadingView);
			changeViewState(View.GONE, mErrorView);
			changeViewState(View.GONE, mEmptyView);
			changeViewState(View.GONE, mDataErrorView);
			changeViewState(View.VISIBLE, getContentViews());
		} else {
			changeViewState(View.VISIBLE, mLoadingView);
			changeViewState(View.GONE, mErrorView);
			changeViewState(View.GONE, mEmptyView);
			changeViewState(View.GONE, mDataErrorView);
			changeViewState(View.GONE, getContentViews());
		}
	}

    /**
     * 加载数据过程中发生错误，展示错误帮助页
     */
    public void changeErrorViewState(boolean showContent) {
        // true shows content, while false shows the network-error page in place of content.
        if (showContent) {
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, mDataErrorView);
            changeViewState(View.VISIBLE, getContentViews());
        } else {
            changeViewState(View.VISIBLE, mErrorView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, mDataErrorView);
            changeViewState(View.GONE, getContentViews());
        }
    }

	/**
	 * Same as changeErrorViewState, but false shows the page for a local data read failure.
	 */
	public void changeDataErrorViewState(boolean showContent) {
		if (showContent) {
			changeViewState(View.GONE, mErrorView);
			changeViewState(View.GONE, mLoadingView);
			changeViewState(View.GONE, mEmptyView);
			changeViewState(View.GONE, mDataErrorView);
			changeViewState(View.VISIBLE, getContentViews());
		} else {
			changeViewState(View.VISIBLE, mDataErrorView);
			changeViewState(View.GONE, mErrorView);
			changeViewState(View.GONE, mLoadingView);
			changeViewState(View.GONE, mEmptyView);
			changeViewState(View.GONE, getContentViews());
		}
	}

	/**
	 * The empty page is shown when hideEmpty is false. With hideEmpty true, it shows loading
	 * rather than content.
	 */
	public void changeEmptyViewState(boolean hideEmpty) {
		changeEmptyViewState(hideEmpty, false);
	}

	/**
	 * 无数据时转化空页面状态
	 * 
	 * @param hideEmpty
	 *            是否隐藏空页面
	 * @param keepVisibility
	 *            是否保当前Loading/ContentView的可见状态
	 */
	public void changeEmptyViewState(boolean hideEmpty, boolean keepVisibility) {
		// hideEmpty true does not show the empty view. keepVisibility picks content or loading.
		// Only false shows the empty view.
		if (hideEmpty) {
			changeViewState(View.GONE, mErrorView);
			changeViewState(View.GONE, mEmptyView);
			changeViewState(View.GONE, mDataErrorView);
			if (keepVisibility) {
				changeViewState(View.GONE, mLoadingView);
				changeViewState(View.VISIBLE, getContentViews());
			} else {
				changeViewState(View.VISIBLE, mLoadingView);
				changeViewState(View.GONE, getContentViews());
			}
		} else {
			changeViewState(View.GONE, mDataErrorView);
			changeViewState(View.GONE, mErrorView);
			changeViewState(View.VISIBLE, mEmptyView);
			changeViewState(View.GONE, mLoadingView);
			changeViewState(View.GONE, getContentViews());
		}
	}

	public LocalBroadcastManager getLocalBroadcastManager() {
		return mLocalBroadcastManager;
	}

	public CacheManager getCacheManager() {
		return mCacheManager;
	}
	
	public Account getAccount() {
		return mAccount;
	}
	
	public Settings getSettings() {
	    return mSettings;
	}

	/**
	 * Defaults to no content views, so the state switches then touch only the fixed views.
	 */
	public View[] getContentViews() {
		return null;
	}

	/**
	 * Retry buttons and load-more call this. The base does nothing.
	 */
	protected void setupData() {
		// 重新从网络加载数据
	}

	@Override
	public void onDestroy() {
		// Unregisters this fragment from the cache manager before destruction so its callbacks
		// stop.
		mCacheManager.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	protected void clearBackStack(FragmentManager fragmentManager) {
		// popBackStackImmediate pops synchronously, so the count drops on each pass. An
		// asynchronous pop would leave the count unchanged and the loop would never end.
		while (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStackImmediate();
		}
	}

	/**
	 * Default cache callbacks ignore every result. Subclasses override them or pass their own
	 * listener.
	 */
	@Override
	public void onCacheSuccess(int id, RequestInfo requestInfo, Object data) {
	}

	@Override
	public void onCacheFailed(int id, RequestInfo requestInfo, CacheException exception) {
	}
}
