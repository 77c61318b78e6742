/*
 * Draws a text label on top of a progress bar, placed at the left, the right or the centre of the
 * bar. The constructor reads the label, colour, size, gravity and side padding from styled
 * attributes into one shared Paint. onDraw measures the text each frame and draws it over the bar.
 * The setters update the Paint and call postInvalidate, so they can be used from threads other
 * than the UI thread.
 */
package com.android.apktouch.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.liqucn.util.StringUtil;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.android.apktouch.R;

public class TextProgressBar extends ProgressBar {
	/**
	 * These codes match the integers of the indicatorGravity attribute; any value other than 1 or
	 * 2 is drawn centred.
	 */
	private static final int GRAVITY_LEFT = 1;
	private static final int GRAVITY_RIGHT = 2;
	private static final int GRAVITY_CENTER = 3;

	private Paint mPaint;
	private String mText;
	private int mTextColor;
	private float mTextSize;
	private int mGravity;
	private float mPaddingLeft;
	private float mPaddingRight;
	private Rect mBounds;

	public TextProgressBar(Context context) {
		this(context, null);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TextProgressBar);
		// getString returns null when the attribute is unset, and onDraw calls mText.length(), so
		// the label must never be left null.
		mText = StringUtil.makeSafe(a
				.getString(R.styleable.TextProgressBar_indicator));
		mTextColor = a.getColor(R.styleable.TextProgressBar_textColor,
				Color.BLACK);
		// getDimension returns pixels, so the 16F fallback is 16 raw pixels, not scaled sp.
		mTextSize = a.getDimension(R.styleable.TextProgressBar_primaryTextSize,
				16F);
		mGravity = a.getInt(R.styleable.TextProgressBar_indicatorGravity,
				GRAVITY_CENTER);
		mPaddingLeft = a.getDimension(R.styleable.TextProgressBar_paddingLeft,
				0F);
		mPaddingRight = a.getDimension(
				R.styleable.TextProgressBar_paddingRight, 0F);

		// The TypedArray must not be read after recycle, so every attribute is copied into fields
		// first.
		a.recycle();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(mTextColor);
		mPaint.setTextSize(mTextSize);

		mBounds = new Rect();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mPaint.getTextBounds(mText, 0, mText.length(), mBounds);

		// Text bounds are relative to the baseline, so centerY is usually negative. For a height
		// of 40 with bounds top -12 and bottom 0, centerY is -6 and y = 20 + 6 = 26, which centres
		// the glyphs vertically.
		float y = getHeight() / 2 - mBounds.centerY();
		float x;
		if (mGravity == GRAVITY_LEFT) {
			x = mPaddingLeft;
		} else if (mGravity == GRAVITY_RIGHT) {
			// The text's right edge sits mPaddingRight in from the view's right edge. For a width
			// of 100, padding 10 and bounds.right 120, x = -30, which is clamped to 0 so the start
			// of the text stays visible.
			x = getWidth() - mPaddingRight - mBounds.right;
			if (x < 0) {
				x = 0;
			}
		} else {
			// For a width of 200 and bounds from 0 to 80, centerX is 40, so x = 100 - 40 = 60.
			x = getWidth() / 2 - mBounds.centerX();
		}
		canvas.drawText(mText, x, y, mPaint);
	}

	public String getText() {
		return mText;
	}

	public synchronized void setText(int resId) {
		mText = getContext().getString(resId);
		postInvalidate();
	}

	public synchronized void setText(String text) {
		if (text != null) {
			mText = text;
		} else {
			// Null becomes an empty string so that onDraw's length call still works.
			mText = "";
		}
		postInvalidate();
	}

	public int getTextColor() {
		return mTextColor;
	}

	public synchronized void setTextColor(int mTextColor) {
		this.mTextColor = mTextColor;
		mPaint.setColor(this.mTextColor);
		postInvalidate();
	}

	public float getTextSize() {
		return mTextSize;
	}

	public synchronized void setTextSize(float mTextSize) {
		this.mTextSize = mTextSize;
		mPaint.setTextSize(this.mTextSize);
		postInvalidate();
	}

}
