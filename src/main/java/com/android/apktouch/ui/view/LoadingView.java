/*
 * A vertical, centred column with an animated image above a text label, both built in code. Text,
 * animation and the gap between them come from XML attributes. The animation starts 200 ms after
 * attaching and again each time the window gains focus.
 */
package com.android.apktouch.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.apktouch.R;

/**
 * 等待执行数据加载 view
 * 
 *
 */
public class LoadingView extends LinearLayout {

	private CharSequence mLoadingText;

	private int mDrawablePadding;

	private TextView mTextView;

	private ImageView mImageView;

	private AnimationDrawable mLoadingAnimDrawable;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Missing attributes give null text, a null drawable and 0 padding.
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.LoadingView);
		mLoadingText = ta.getString(R.styleable.LoadingView_loadingText);
		// The drawable attribute must be an AnimationDrawable, or this cast throws.
		mLoadingAnimDrawable = (AnimationDrawable) ta.getDrawable(R.styleable.LoadingView_loadingDrawable);
		mDrawablePadding = ta.getDimensionPixelSize(R.styleable.LoadingView_drawablePadding, 0);
		ta.recycle();
		initLoadingView();
	}

	/**
	 * Built from code, the view has no text, no animation and no gap until setLoadingDrawable
	 * supplies an animation.
	 */
	public LoadingView(Context context) {
		super(context);
		initLoadingView();
	}

	private void initLoadingView() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mImageView = new ImageView(getContext());
		mImageView.setImageDrawable(mLoadingAnimDrawable);
		addView(mImageView);
		mTextView = new TextView(getContext());
		mTextView.setText(mLoadingText);
		mTextView.setTextSize(16);
		mTextView.setTextColor(0xFF666666);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// drawablePadding becomes the gap between the image and the text.
		lp.topMargin = mDrawablePadding;
		mTextView.setLayoutParams(lp);
		addView(mTextView);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Restarts the animation whenever the window regains focus; the null check covers a view
		// with no drawable.
		if (hasWindowFocus) {
			if (mLoadingAnimDrawable != null) {
				mLoadingAnimDrawable.start();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mLoadingAnimDrawable != null) {
					mLoadingAnimDrawable.start();
				}
			}
		}, 200);
	}

	/**
	 * The new animation is not started here; it starts on the next attach or focus gain.
	 */
	public void setLoadingDrawable(AnimationDrawable loadingDrawable) {
		mLoadingAnimDrawable = loadingDrawable;
		mImageView.setImageDrawable(mLoadingAnimDrawable);
	}

	public void setLoadingTextColor(int color) {
		mTextView.setTextColor(color);
	}

}
