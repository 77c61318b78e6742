/*
 * Base activity for list screens that switch between a loading view, a network error view, a data
 * error view, an empty view and the content, which is the list by default. setupViews looks up
 * each of these views, and any of them may be missing from the layout. Retry buttons and load-more
 * both call setupData to fetch again. Each change*ViewState method makes one full-screen view
 * visible and hides the others through changeViewState. changeViewState skips null views, so
 * absent views and an empty view that has not been inflated yet are ignored.
 */
package com.android.apktouch.ui.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.ui.view.EnhanceListView;
import com.android.apktouch.ui.view.LoadingMoreView;
import com.android.apktouch.util.GlobalUtil;

public abstract class BaseListActivity extends BaseActivity{
	
	/**
	 * Obtained in onCreate, so getCacheManager returns null if called before then.
	 */
	private CacheManager mCacheManager;

	public View mLoadingView;
	/**
	 * The empty view lives in a ViewStub and is inflated only the first time getEmptyView is
	 * called.
	 */
	private ViewStub mEmptyViewStub;
	private View mEmptyView;
	private View mErrorView;
	private View mDataErrorView;
	
	private EnhanceListView mListView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCacheManager = CacheManager.getInstance(this);
    }

	@Override
	protected void setupViews() {
	    super.setupViews();
		// Not null-checked here; if it is absent, the state methods skip it because
		// changeViewState ignores null views.
		mLoadingView = findViewById(R.id.fullscreen_loading_root);
        // 空数据View的占位
		mEmptyViewStub =  (ViewStub) findViewById(R.id.fullscreen_empty_viewstub);
		// 当错误信息显示，并且点击重试按钮时，重新进行网络请求
		mErrorView = findViewById(R.id.fullscreen_error_root);
		if(mErrorView != null){
			mErrorView.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows the loading view before fetching again, so the error view is replaced
					// right away.
					changeLoadingViewState(false);
					setupData();
				}
			});
			TextView btnSetNetwork = (TextView) mErrorView.findViewById(R.id.btn_set_network);
			// setFlags replaces the paint's existing flags, so anti-aliasing is set again
			// alongside the underline.
			btnSetNetwork.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
			btnSetNetwork.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GlobalUtil.startSetNetwork(v.getContext());
				}
			});
		}
        mDataErrorView = findViewById(R.id.fullscreen_data_error_root);
        if(mDataErrorView != null){
            mDataErrorView.findViewById(R.id.btn_load_data_retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLoadingViewState(false);
                    setupData();
                }
            });
        }
		
		
		// 列表
		mListView = (EnhanceListView) findViewById(R.id.list);
		// Load-more is wired only when the layout has a list with this id.
		if(mListView != null){
			// 通过MoreView来实现滑动到最后一个条目时再进行加载
			mListView.setOnLoadMoreListener(new LoadingMoreView.OnLoadMoreListener() {
				@Override
				public void onLoadMore() {
					// Paging uses the same setupData call as the retry buttons.
					setupData();
				}
			});			
		}
	}
	
	/**
	 * 延时加载空数据的View
	 */
	public View getEmptyView(){
		// The stub can be inflated only once, so the inflated view is cached in mEmptyView and
		// reused. If the layout has no stub, this returns null.
		if(mEmptyView == null && mEmptyViewStub != null){
			mEmptyView = mEmptyViewStub.inflate();
		}
		return mEmptyView;
	}
	
	public void changeViewState(int state, View... v) {
		// Guards against a null varargs array; null entries inside the array are skipped one by
		// one.
		if(v == null){
			return;
		}
		for(View view : v){
			if(view != null){
				view.setVisibility(state);				
			}
		}
	}

	/**
	 * 加载数据时显示全屏的View，如果isShowContent为true则所有都不显示，使用Content代替
	 * @param isShowContent 直接显示Content
	 */
	public void changeLoadingViewState(boolean isShowContent) {
		// Passing true hides all the full-screen views and shows the content. The empty view is
		// hidden through the field, not the getter, so this never inflates the stub.
		if (isShowContent) {
			// change ui state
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
     * 发生错误时显示全屏的View，如果isShowContent为true则所有都不显示，使用Content代替
     * 
     * @param isShowContent
     *            直接显示Content
     */
    public void changeErrorViewState(boolean isShowContent) {
        if (isShowContent) {
            // change ui state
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
     * 数据错误时显示全屏的View，如果isShowContent为true则所有都不显示，使用Content代替
     * 
     * @param isShowContent
     *            直接显示Content
     */
    public void changeDataErrorViewState(boolean isShowContent) {
        if (isShowContent) {
            // change ui state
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
	 * 数据空时显示全屏的View，isEmpty为true时显示加载中的View
	 * 
	 * @param isEmpty 为false时显示空数据的View
	 */
	public void changeEmptyViewState(boolean isEmpty){
	    // Delegates with isShowContent false, so isEmpty true shows the loading view.
	    this.changeEmptyViewState(isEmpty, false);
	}

	/**
	 * 数据空时显示全屏的View
	 * 
	 * @param isEmpty 为false时显示空数据的View
	 * @param isShowContent isEmpty为true时，true表示显示Content，false表示显示加载中的View
	 */
	public void changeEmptyViewState(boolean isEmpty, boolean isShowContent) {
		// isEmpty true does not show the empty view. It shows either the content or the loading
		// view, depending on isShowContent. Only isEmpty false reveals the empty view.
		if (isEmpty) {
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, mDataErrorView);
            
			if(isShowContent){
                changeViewState(View.GONE, mLoadingView);
	            changeViewState(View.VISIBLE, getContentViews());
			}else{
	            changeViewState(View.VISIBLE, mLoadingView);
	            changeViewState(View.GONE, getContentViews());
			}
		} else {
		    changeViewState(View.GONE, mDataErrorView);
		    changeViewState(View.GONE, mErrorView);
            // getEmptyView inflates the stub the first time the empty view is shown.
            changeViewState(View.VISIBLE, getEmptyView());
            changeViewState(View.GONE, mLoadingView);
            
            changeViewState(View.GONE, getContentViews());
		}
	}
	
	public EnhanceListView getListView() {
		return mListView;
	}

	public View[] getContentViews(){
		// The content here is only the list; if the layout has no list, the array holds a null
		// that changeViewState skips.
		return new View[]{mListView};
	}

	public CacheManager getCacheManager() {
		return mCacheManager;
	}
}
