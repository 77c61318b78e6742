/*
 * Draws a button whose outline is a pill-shaped progress track, with an optional inner drawable
 * and an icon bitmap painted over it. Measuring picks the view size, using the background's
 * intrinsic size unless the spec is exact. It then precomputes the track: a top-middle start
 * point, five cumulative segment lengths and the two end-cap ovals. A size change sizes the inner
 * rectangle and renders the icon drawable into a bitmap of that size. onDraw strokes the share of
 * the track given by the 0–100 progress, clockwise from the top middle, then draws the inner
 * drawable, then the icon on top.
 */
package com.android.apktouch.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/**
 * 带环形进度条的按钮
 */
public class CycleProgressButton extends Button {

	/**
	 * Icon drawable pre-rendered at the inner rectangle's size; it stays null until that rectangle
	 * has a positive size, and release recycles it.
	 */
	private Bitmap mIconBitmap;
	/**
	 * Drawn between the progress track and the icon; setInnerDrawable ties its callback, state and
	 * visibility to this view.
	 */
	private Drawable mInnerDrawable;
	/*
	 * 前景
	 */
	private Drawable mIconDrawable;
	/*
	 * 目标大小
	 */
	private Rect mIconDstRect;
	/*
	 * 剪切
	 */
	private Rect mIconSrcRect;
	/**
	 * Measured height and width, stored by measureHeight and measureWidth and read by
	 * updateGeometry.
	 */
	private int mHeight;
	private int mWidth;
	/**
	 * Kept within 0–100 by setProgress.
	 */
	private int mProgress;
	private int mProgressColor;
	/**
	 * Stroke width; it is -1 only until the constructor's init call sets 4. updateGeometry and
	 * onSizeChanged inset the track and the inner rectangle by it.
	 */
	private float mProgressWidth = -1.0F;
	private Rect mInnerDrawableRect;
	private PaintFlagsDrawFilter drawFilter;
	private Context mContext;
	/**
	 * 进度条画笔
	 */
	Paint mProgressPaint;
	/**
	 * mOvalRect1 bounds the right end cap and mOvalRect2 the left one, each a square of side
	 * height minus twice the stroke width.
	 */
	private RectF mOvalRect1, mOvalRect2;
	/*
	 * 各段分界点 0 : 开始 1 : 第一段直线末尾 2 : 第一段圆弧末尾 3 : 第二段直线末尾 4 : 第二段圆弧末尾 5 :
	 * 第三段直线末尾 ( = 结束 )
	 */
	float[] mSegmentLimits;
	/**
	 * Full track length, equal to mSegmentLimits[5]; the progress percent is scaled against it.
	 */
	float mTotalLength;
	/**
	 * Segment start points: 0 top middle, 1 top right, 2 bottom right, 3 bottom left, 4 top left.
	 */
	PointF[] mLinePoints;
	PointF[] mOvalCenters;

	public CycleProgressButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		mContext = context;
		mIconDstRect = new Rect();
		mIconSrcRect = new Rect();
		mInnerDrawableRect = new Rect();
		mProgressColor = Color.WHITE;
		mSegmentLimits = new float[6];
		mOvalCenters = new PointF[2];
		mLinePoints = new PointF[5];
		initCycleProgressButton();
	}

	/**
	 * 初始化，不包括图标的载入
	 */
	private void initCycleProgressButton() {
		// Replaces the white assigned in the constructor before the paint exists, so the track
		// uses this opaque colour.
		mProgressColor = 0xFF81B62F;
		mProgressPaint = new Paint();
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setAntiAlias(true);
		mProgressPaint.setColor(mProgressColor);
		// Must follow the paint's creation, since setProgressWidth writes the stroke width into
		// it.
		setProgressWidth(4.0F);
		// Clears no flags and adds bitmap filtering and anti-aliasing; onDraw installs it before
		// drawing the inner drawable.
		drawFilter = new PaintFlagsDrawFilter(0,
								Paint.FILTER_BITMAP_FLAG |
								Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * Renders a drawable into a new bitmap of the given size. It returns null for a null drawable,
	 * a non-positive size, or any logged error during allocation or drawing.
	 */
	public static Bitmap createBitmap(Drawable drawable, int width, int height) {
		Bitmap b = null;
		if(drawable == null || width <= 0 || height <= 0) {
			return b;
		}
		
		// An opaque drawable needs no alpha channel, so it gets the 16-bit RGB_565 format;
		// anything else gets ARGB_8888.
		final Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE
				? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		try {
			b = Bitmap.createBitmap(width, height, config);
			if(b != null) {				
				Canvas canvas = new Canvas(b);
				// The drawable's bounds are saved and restored, so drawing it at the bitmap size
				// leaves its position elsewhere unchanged.
				final Rect bounds = drawable.copyBounds();
				drawable.setBounds(0, 0, width, height);
				drawable.draw(canvas); 
				drawable.setBounds(bounds);
			}
		} catch(OutOfMemoryError oom) {
			Log.e("liqu_market", oom.getMessage(), oom);
		} catch(Throwable t) {
			Log.e("liqu_market", t.getMessage(), t);
		}
		return b;
	}

	/**
	 * 初始化图标Bitmap
	 */
	private void initIconBitmap() {
		// Before the first onSizeChanged the inner rectangle is empty, so createBitmap returns
		// null; onSizeChanged calls this again once the size is known.
		if (null != mIconDrawable)
			try {
				mIconBitmap = createBitmap(mIconDrawable, mInnerDrawableRect.width(), mInnerDrawableRect.height());
			} catch (Throwable t) {
				Log.e("liqu_market", t.getMessage(), t);
			}
	}

	/**
	 * 进度条
	 * 
	 * @param canvas
	 */
	private void drawProgress(Canvas canvas) {
		// Length of track to stroke. Example: width 200, height 80 and stroke 4 give limits 60,
		// 179.38, 299.38, 418.76 and 478.76. Progress 50 gives 239.38, which is 60 past the start
		// of the bottom line, so that line runs from x 160 to x 100 at y 76.
		float progressLength = (float) (mTotalLength * mProgress / 100.0);
		// Each branch strokes every finished segment in full and the segment holding the length in
		// part, clockwise: top right half, right cap, bottom, left cap, top left half.
		if (progressLength < mSegmentLimits[1]) {
			canvas.drawLine(mLinePoints[0].x, mLinePoints[0].y,
					progressLength + mLinePoints[0].x, mLinePoints[0].y,
					mProgressPaint);
		} else {
			canvas.drawLine(mLinePoints[0].x, mLinePoints[0].y, mLinePoints[1].x, mLinePoints[1].y, mProgressPaint);
			if (progressLength < mSegmentLimits[2]) {
				// Fraction of the cap covered, turned into degrees of a 180-degree sweep; 270
				// degrees is the top of the oval and positive sweeps run clockwise.
				float arcProgressLength = (progressLength - mSegmentLimits[1])
						/ (mSegmentLimits[2] - mSegmentLimits[1]) * 180;
				canvas.drawArc(mOvalRect1, 270, arcProgressLength, false,
						mProgressPaint);
			} else {
				canvas.drawArc(mOvalRect1, 270, 180, false,
						mProgressPaint);
				if (progressLength < mSegmentLimits[3]) {
					float lineProgressLength = progressLength
							- mSegmentLimits[2];
					// The bottom line runs right to left, so the covered length is subtracted from
					// x.
					canvas.drawLine(mLinePoints[2].x, mLinePoints[2].y,
							mLinePoints[2].x - lineProgressLength,
							mLinePoints[3].y, mProgressPaint);
				} else {
					canvas.drawLine(mLinePoints[2].x, mLinePoints[2].y,
							mLinePoints[3].x, mLinePoints[3].y, mProgressPaint);
					if (progressLength < mSegmentLimits[4]) {
						float arcProgressLength = (progressLength - mSegmentLimits[3])
								/ (mSegmentLimits[4] - mSegmentLimits[3]) * 180;
						// The left cap starts at 90 degrees, its bottom point, and sweeps up to
						// the top.
						canvas.drawArc(mOvalRect2, 90, arcProgressLength, false,
								mProgressPaint);
					} else {
						canvas.drawArc(mOvalRect2, 90, 180, false, mProgressPaint);
						if (progressLength < mSegmentLimits[5]) {							
							float lineProgressLength = progressLength - mSegmentLimits[4];
							canvas.drawLine(mLinePoints[4].x, mLinePoints[4].y,
									mLinePoints[4].x + lineProgressLength,
									mLinePoints[4].y, mProgressPaint);
						} else {
							// At full length the last line closes at the start point.
							canvas.drawLine(mLinePoints[4].x, mLinePoints[4].y,
									mLinePoints[0].x, mLinePoints[0].y,
									mProgressPaint);
						}
					}
				}
			}

		}
	}

	/**
	 * 绘制图标
	 * 
	 * @param canvas
	 */
	protected void drawIcon(Canvas canvas) {
		if (null != mIconBitmap && !mIconBitmap.isRecycled()) {
			canvas.save();
			// The source rectangle covers the whole bitmap, which has the inner rectangle's size,
			// so the icon is drawn unscaled into that rectangle.
			canvas.drawBitmap(mIconBitmap, mIconSrcRect, mIconDstRect, this.getPaint());
			canvas.restore();
		}
	}

	public void release() {
		this.setOnClickListener(null);
		this.setTag(null);
		if (null != mIconBitmap && !mIconBitmap.isRecycled())
			mIconBitmap.recycle();

		if (null != mIconDrawable) {
			mIconDrawable.setCallback(null);
			mIconDrawable = null;
		}
		if (null != mInnerDrawable) {
			mInnerDrawable.setCallback(null);
			mInnerDrawable = null;
		}
		mContext = null;
	}

	/**
	 * 设定Bar宽度
	 * 
	 * @param pWidth
	 */
	public void setProgressWidth(float pWidth) {
		// The track reads this width only in updateGeometry and the inner rectangle only in
		// onSizeChanged, so a change reaches them at the next measure and the next size change.
		mProgressWidth = pWidth;
		mProgressPaint.setStrokeWidth(pWidth);
	}

	/**
	 * 
	 * @param progress
	 *            (0-100)
	 */
	public void setProgress(int progress) {
		// Out-of-range values are clamped, e.g. 130 becomes 100 and -5 becomes 0.
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		mProgress = progress;
		postInvalidate();
	}

	public void setIconDrawable(Drawable iconDrawable) {

		// The bitmap is rendered at once at the current inner size; a null drawable leaves any
		// earlier bitmap in place.
		mIconDrawable = iconDrawable;
		initIconBitmap();
		postInvalidate();
	}

	public void setIconResource(int resId) {
		setIconDrawable(getContext().getResources().getDrawable(resId));

	}

	public void setInnerDrawable(int id) {
		this.mInnerDrawable = getResources().getDrawable(id);
		// With the callback set and verifyDrawable accepting it, the drawable can invalidate this
		// view.
		mInnerDrawable.setCallback(this);
		// State and visibility are synced now, since drawableStateChanged only catches later state
		// changes.
		if (mInnerDrawable.isStateful()) {
			mInnerDrawable.setState(getDrawableState());
		}
		if(getVisibility() == View.VISIBLE){
			mInnerDrawable.setVisible(true, false);
		} else {
			mInnerDrawable.setVisible(false, false);
		}
		postInvalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		if (mInnerDrawable != null && mInnerDrawable.isStateful()) {
			mInnerDrawable.setState(getDrawableState());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing order puts the progress track under the inner drawable, and the icon above both.
		super.onDraw(canvas);
		this.drawProgress(canvas);
		if (null != mInnerDrawable) {
			canvas.setDrawFilter(drawFilter);
			mInnerDrawable.setBounds(mInnerDrawableRect);
			// A nonzero scroll offset is applied around the draw and then undone, so the icon
			// drawn next is unaffected.
			if ((getScrollX() | getScrollY()) == 0) {
				mInnerDrawable.draw(canvas);
			} else {
				canvas.translate(getScrollX(), getScrollY());
				mInnerDrawable.draw(canvas);
				canvas.translate(-getScrollX(), -getScrollY());
			}
		}
		this.drawIcon(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure runs first, then its result is replaced by the sizes chosen below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = measureWidth(widthMeasureSpec);
		int h = measureHeight(heightMeasureSpec);
		setMeasuredDimension(w, h);
		// The track is recomputed on every measure from the fresh mWidth and mHeight.
		updateGeometry();
	}

	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// 非精确尺寸时使用背景的固有高度
		if (specMode != MeasureSpec.EXACTLY && getBackground() != null) {
			specSize = getBackground().getIntrinsicHeight();
		}
		mHeight = specSize;
		return specSize;
	}

	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// 非精确尺寸时使用背景的固有宽度
		if (specMode != MeasureSpec.EXACTLY && getBackground() != null) {
			specSize = getBackground().getIntrinsicWidth();
		}

		mWidth = specSize;
		return specSize;
	}

	private void updateGeometry() {
		mSegmentLimits[0] = 0;
		// Half the straight run, from the top middle to where the right cap begins; integer
		// division drops an odd pixel.
		mSegmentLimits[1] = (mWidth - mHeight) / 2;
		// Each cap adds half the circumference of a circle whose diameter is height minus stroke
		// width.
		mSegmentLimits[2] = (float) (mSegmentLimits[1] + (mHeight - mProgressWidth) * Math.PI / 2.0);
		mSegmentLimits[3] = mSegmentLimits[2] + (mWidth - mHeight);
		mSegmentLimits[4] = (float) (mSegmentLimits[3] + (mHeight - mProgressWidth) * Math.PI / 2.0);
		mSegmentLimits[5] = mSegmentLimits[4] + (mWidth - mHeight) / 2;
		mTotalLength = mSegmentLimits[5];
		mOvalCenters[0] = new PointF(mHeight / 2, mHeight / 2);
		mOvalCenters[1] = new PointF((mWidth - mHeight) / 2, mHeight / 2);
		// Points are inset by the stroke width from top and bottom, with the width truncated to
		// whole pixels.
		mLinePoints[0] = new PointF(mWidth / 2, (int) mProgressWidth);
		mLinePoints[1] = new PointF(mWidth - (mHeight / 2), (int) mProgressWidth);
		mLinePoints[2] = new PointF(mWidth - (mHeight / 2), mHeight - (int) mProgressWidth);
		mLinePoints[3] = new PointF(mHeight / 2, mHeight - (int) mProgressWidth);
		mLinePoints[4] = new PointF(mHeight / 2, (int) mProgressWidth);
		mOvalRect2 = new RectF(mProgressWidth, mProgressWidth, mHeight
				- mProgressWidth, mHeight - mProgressWidth);
		mOvalRect1 = new RectF((mWidth - mHeight) + mProgressWidth, mProgressWidth, (mWidth - mHeight) + (mHeight - mProgressWidth), mHeight - mProgressWidth);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Inset by the stroke width less one pixel on each side; for 200×80 with stroke 4 this
		// gives (3, 3, 197, 77), i.e. 194×74.
		mInnerDrawableRect = new Rect((int) mProgressWidth - 1, (int) mProgressWidth - 1, (int) (w - mProgressWidth + 1.0F), (int) (h - mProgressWidth + 1.0F));
		mIconSrcRect.set(0, 0, mInnerDrawableRect.width(), mInnerDrawableRect.height());
		mIconDstRect.set(mInnerDrawableRect.left, mInnerDrawableRect.top,
				mInnerDrawableRect.right, mInnerDrawableRect.bottom);
		// Re-renders the icon at the new inner size.
		initIconBitmap();
	}

	/**
	 * Accepting the inner drawable lets its invalidation requests redraw this view.
	 */
	protected boolean verifyDrawable(Drawable who) {
		return (who == mInnerDrawable || super
				.verifyDrawable(who));
	}

}
