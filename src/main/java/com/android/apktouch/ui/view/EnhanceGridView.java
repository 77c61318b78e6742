/*
 * Wraps a GridView and a LoadingMoreView, both inflated from a layout, inside a vertical
 * ScrollView so the grid and its load-more footer scroll together. Callers drive the footer's
 * loading, error and finish states through the perform methods. onLoadMore is sent only when the
 * user taps the footer while it shows an error. Raw scroll offsets are passed on through the
 * nested OnScrollListener.
 */
package com.android.apktouch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ScrollView;

import com.android.apktouch.R;

public class EnhanceGridView extends ScrollView {

	private GridView mGridView;

	private LoadingMoreView mLoadMoreView;

	private OnScrollListener mOnScrollListener;

	private LoadingMoreView.OnLoadMoreListener mLoadMoreListener;

	public EnhanceGridView(Context context) {
		super(context);
		initEnhanceGridView();
	}

	public EnhanceGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEnhanceGridView();
	}

	private void initEnhanceGridView() {
		// Inflating with this as the root attaches the layout's views directly to the scroll view,
		// so the findViewById calls below must come after it.
		LayoutInflater.from(getContext()).inflate(R.layout.view_enhance_grid, this);
		setFillViewport(true);
		setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
		mGridView = (GridView) findViewById(R.id.inner_grid);
		mLoadMoreView = (LoadingMoreView) findViewById(R.id.load_more);
		// A tap does nothing unless the footer is in its error state; then the footer switches
		// back to loading and the listener is asked to load again.
		mLoadMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLoadMoreView.isLoadError()) {
					mLoadMoreView.performLoading();
					if (mLoadMoreListener != null) {
						mLoadMoreListener.onLoadMore();
					}
				}
			}
		});
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The ScrollView's own handling runs first, then the offsets go to the listener; with no
		// listener set, scrolling only moves the content.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(l, t, oldl, oldt);
		}
	}

	public GridView getGridView() {
		return mGridView;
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
		mLoadMoreListener = listener;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setOnScrollListener(OnScrollListener listener) {
		this.mOnScrollListener = listener;
	}

	public interface OnScrollListener {
		void onScroll(int l, int t, int oldl, int oldt);
	}
}
