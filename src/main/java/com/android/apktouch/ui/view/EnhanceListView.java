/*
 * A ListView that can append a LoadingMoreView footer and asks an OnLoadMoreListener for more data
 * when the scroll state changes near the end of the list. It installs itself as its own scroll
 * listener and keeps any listener passed to setOnScrollListener as a delegate, forwarding both
 * callbacks to it after its own handling. The footer's loading, error and finish states are set
 * through the perform methods, which do nothing when the footer is turned off.
 */
package com.android.apktouch.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.apktouch.R;

public class EnhanceListView extends ListView implements AbsListView.OnScrollListener {

	private LoadingMoreView mLoadMoreView;
	private LoadingMoreView.OnLoadMoreListener mOnLoadMoreListener;
	private AbsListView.OnScrollListener mOnScrollListener;
	private boolean mIsScroll;

	public EnhanceListView(Context context) {
		this(context, null);
	}

	public EnhanceListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EnhanceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlatGallery);
		// Index 0 of the FlatGallery styleable is read as the footer switch; when the attribute is
		// absent the footer is added.
		boolean hasLoadMoreFooter = a.getBoolean(0, true);
		a.recycle();
		initEnhanceListView(hasLoadMoreFooter);
	}

	private void initEnhanceListView(boolean hasLoadMoreFooter) {
		if (hasLoadMoreFooter) {
			mLoadMoreView = new LoadingMoreView(getContext());
			mLoadMoreView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLoadMoreView.isLoadError()) {
						mLoadMoreView.performLoading();
						if (mOnLoadMoreListener != null) {
							mOnLoadMoreListener.onLoadMore();
						}
					}
				}
			});
			addFooterView(mLoadMoreView);
		}
		// Calling the superclass directly makes this view the real scroll listener, because the
		// overridden setOnScrollListener only stores a delegate.
		super.setOnScrollListener(this);
	}

	@SuppressWarnings("UnusedDeclaration")
	public View getLoadMoreView() {
		return mLoadMoreView;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void performLoading() {
		if (mLoadMoreView != null) {
			mLoadMoreView.performLoading();
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void performLoadError() {
		if (mLoadMoreView != null) {
			mLoadMoreView.performLoadError();
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void performLoadFinish() {
		if (mLoadMoreView != null) {
			mLoadMoreView.performLoadFinish();
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void performLoadFinish(boolean isBottom) {
		if (mLoadMoreView != null) {
			mLoadMoreView.performLoadFinish(isBottom);
		}
	}

	@SuppressWarnings({ "UnusedDeclaration", "StatementWithEmptyBody" })
	public void setOnLoadMoreListener(LoadingMoreView.OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.mOnScrollListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// mIsScroll is true for the touch-scroll and fling states and false once the list is idle;
		// isScroll reports it.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mIsScroll = true;
		} else {
			mIsScroll = false;
		}

		// The check runs on every state change, idle included, when the last visible position
		// comes within four of the adapter count: first visible 10 with 6 children against a count
		// of 20 gives 16 >= 16, so onLoadMore is called.
		if ((view.getFirstVisiblePosition() + view.getChildCount()) >= (view.getAdapter().getCount() - 4)) {
			if (mOnLoadMoreListener != null) {
				mOnLoadMoreListener.onLoadMore();
			}
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public boolean isScroll() {
		return mIsScroll;
	}
}
