/*
 * Shows one wallpaper image scaled to the screen height inside a horizontal scroll view, so a
 * wider image can be scrolled sideways. The scroll offset and the scaled image width are reported
 * to OnScrollChangeListener on each scroll and each layout. On touch-down, onTouchEvent records
 * whether the view already sits at either edge; on release, a swipe of more than 70 pixels from
 * such an edge, or any such swipe while scrolling is disabled, calls OnSwitchWallpaperListener.
 * The scroll helpers use the width computed in setWallpaperDrawable, so that method must run
 * first.
 */
package com.android.apktouch.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.liqucn.util.DeviceUtil;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

@SuppressLint("ClickableViewAccessibility")
public class WallpaperView extends HorizontalScrollView {

	/**
	 * This is the scroll view's only child, and it holds the wallpaper as its background.
	 */
	private ImageView mLayout;
	private Context mContext;
	private boolean mReachLeft;
	private boolean mReachRight;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mImageWidth;
	private int mImageHeight;
	private float mLastMotionX;
	private boolean mEnableScroll = true;

	public interface OnScrollChangeListener {
		public void onScrollChanged(int scroll, int width);
	}

	public interface OnSwitchWallpaperListener {
		public void onSwitchToPrevious();

		public void onSwitchToNext();
	}

	private OnScrollChangeListener mOnScrollChangeListener;
	private int mScroll;
	private OnSwitchWallpaperListener mOnSwitchWallpaperListener;

	public WallpaperView(Context context) {
		this(context, null);
	}

	public WallpaperView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WallpaperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(true);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		mLayout = new ImageView(mContext);
		mLayout.setScaleType(ScaleType.FIT_XY);
		mLayout.setLayoutParams(params);
		Rect r = DeviceUtil.getScreenRect(mContext);
		// The screen size is read once, taking the right and bottom of the DeviceUtil rectangle as
		// width and height.
		mScreenWidth = r.right;
		mScreenHeight = r.bottom;
		addView(mLayout);
	}

	@SuppressWarnings("deprecation")
	public void setWallpaperDrawable(Drawable drawable) {
		mLayout.setBackgroundDrawable(drawable);
		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();
		// The image is scaled to the screen height and keeps its aspect ratio. A 2160x1080 image
		// on a 1920-pixel-high screen gets a scale of about 1.78, giving 3840x1920.
		float scale = mScreenHeight / (float) intrinsicHeight;
		mImageWidth = (int) (intrinsicWidth * scale);
		mImageHeight = (int) (intrinsicHeight * scale);

		mLayout.setLayoutParams(new LayoutParams(mImageWidth, mImageHeight));
		mLayout.setMinimumWidth(mImageWidth);
		mLayout.setScaleType(ScaleType.FIT_XY);
		drawable.setCallback(null);
		requestLayout();
	}

	public void setEnableScroll(boolean enableScroll) {
		this.mEnableScroll = enableScroll;
	}

	public void setOnScrollChangeListener(
			WallpaperView.OnScrollChangeListener onScrollChangeListener) {
		this.mOnScrollChangeListener = onScrollChangeListener;
	}

	public void setOnSwitchWallpaperListener(
			OnSwitchWallpaperListener onSwitchWallpaperListener) {
		this.mOnSwitchWallpaperListener = onSwitchWallpaperListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The offset is cached so that onLayout can report the current position again after a
		// layout pass.
		mScroll = l;
		if (mOnScrollChangeListener != null) {
			mOnScrollChangeListener.onScrollChanged(l, mImageWidth);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mOnScrollChangeListener != null) {
			mOnScrollChangeListener.onScrollChanged(mScroll, mImageWidth);
		}
	}

	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// When the image is no narrower than the view there is nothing to scroll, so both
			// edges count as reached and the down event is consumed without reaching super.
			if (this.mLayout.getMeasuredWidth() <= this.getMeasuredWidth()) {
				mReachLeft = true;
				mReachRight = true;
				return true;
			} else if (getScrollX() <= 2) {
				mReachLeft = true;
				mReachRight = false;
			} else if (getScrollX() + getMeasuredWidth() >= this.mLayout
					.getMeasuredWidth() - 2) {// 右边留出2个像素的容差
				mReachLeft = false;
				mReachRight = true;
			} else {
				mReachLeft = false;
				mReachRight = false;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			// A positive difference means the finger moved left, for example from a down at 500 to
			// an up at 400, a difference of 100. That asks for the next wallpaper, but only if the
			// right edge was reached at touch-down or scrolling is disabled.
			if (mLastMotionX - ev.getX() > 70) {
				if (mReachRight || !mEnableScroll) {
					if (mOnSwitchWallpaperListener != null) {
						mOnSwitchWallpaperListener.onSwitchToNext();
					}
					mReachLeft = false;
					mReachRight = false;
				} else if (getScrollX() + getMeasuredWidth() >= mLayout
						.getMeasuredWidth() - 2) {
					mReachLeft = false;
					mReachRight = true;
				}
			} else if (mLastMotionX - ev.getX() < -70) {
				if (mReachLeft || !mEnableScroll) {
					if (mOnSwitchWallpaperListener != null) {
						mOnSwitchWallpaperListener.onSwitchToPrevious();
					}
					mReachLeft = false;
					mReachRight = false;
				} else if (getScrollX() <= 2) {
					mReachLeft = true;
					mReachRight = false;
				}
			} else {
				mReachLeft = false;
				mReachRight = false;
			}
			break;
		default:
			break;
		}
		// With scrolling disabled, events are consumed but never passed to the scroll view, so the
		// image does not move.
		if (!mEnableScroll) {
			return true;
		}
		try {
			// An IllegalArgumentException thrown by the scroll view's handling is swallowed, and
			// the event is then reported as not handled.
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
		}
		return false;
	}

	public void scrollToLeft() {
		scrollTo(0, 0);
	}

	public void scrollToCenter() {
		// For an image width of 3840 and a screen width of 1080, this scrolls to 1380, centring
		// the image.
		scrollTo(Math.abs(mImageWidth - mScreenWidth) / 2, 0);
	}

	public void scrollToRight() {
		// The scroll view clamps scrollTo to its largest offset, so passing the full image width
		// lands on the right edge.
		scrollTo(mImageWidth, 0);
	}
}
