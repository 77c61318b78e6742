/*
 * A list footer that shows a spinning image while more data loads and swaps it for a text line
 * once loading ends or fails. It starts in the loading state, and isLoadError lets the host tell a
 * failed load from a finished one.
 */
package com.android.apktouch.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.liqucn.util.LQLog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apktouch.R;

/**
 * 列表底部自动加载数据 view
 * 
 *
 */
public class LoadingMoreView extends FrameLayout {

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	/**
	 * Load states held in mLoadStatus.
	 */
	private static final int STATUS_LOADING = 1;
	private static final int STATUS_LOAD_FINISH = 2;
	private static final int STATUS_LOAD_ERROR = 3;

	private int mLoadStatus;
	private TextView mLoadViewText;
	public ImageView mLoadViewImage;
	private AnimationDrawable mLoadingAnimDrawable;
	private View mLoadHackView;

	public LoadingMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLoadingMoreView();
	}

	public LoadingMoreView(Context context) {
		super(context);
		initLoadingMoreView();
	}

	private void initLoadingMoreView() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_loading_more, this);
		mLoadHackView = findViewById(R.id.load_more_hack);
		mLoadViewText = (TextView) findViewById(R.id.load_txt);
		mLoadViewImage = (ImageView) findViewById(R.id.load_imageview);
		// The layout's image must hold an AnimationDrawable, or this cast throws.
		mLoadingAnimDrawable = (AnimationDrawable) mLoadViewImage.getDrawable();
		performLoading();
	}

	public void performLoadFinish(boolean fill) {
		LQLog.logD("performLoadFinish");
		// Repeated finish calls do nothing until performLoading or performLoadError changes the
		// state; performLoadError has no such guard.
		if (mLoadStatus != STATUS_LOAD_FINISH) {
			mLoadStatus = STATUS_LOAD_FINISH;
			mLoadViewText.setText(R.string.load_more_no);
			mLoadViewText.setVisibility(View.VISIBLE);
			mLoadViewImage.setVisibility(View.GONE);
			// fill hides the extra spacer view, and nothing in this class shows it again.
			if (fill) {
				mLoadHackView.setVisibility(View.GONE);
			}
		}
	}

	public void performLoadFinish() {
		performLoadFinish(false);
	}

	public void performLoadError() {
		LQLog.logD("performLoadError");
		mLoadStatus = STATUS_LOAD_ERROR;
		mLoadViewText.setText(R.string.load_more_error);
		mLoadViewText.setVisibility(View.VISIBLE);
		mLoadViewImage.setVisibility(View.GONE);
	}

	public void performLoading() {
		LQLog.logD("performLoading");
		mLoadStatus = STATUS_LOADING;
		mLoadViewImage.setVisibility(View.VISIBLE);
		mLoadViewText.setVisibility(View.GONE);
	}

	public boolean isLoadError() {
		return mLoadStatus == STATUS_LOAD_ERROR;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the frame animation 200 ms after attaching; nothing here stops it when the image
		// is hidden.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				mLoadingAnimDrawable.start();
			}
		}, 200);
	}

}
