/*
 * Draws a circle centred in the view, with optional centred text, styled from the floatView
 * attributes. Attribute values override the defaults set when the fields are initialised. The
 * setters change colour, text or fill mode and request a redraw. In fill mode the circle is
 * painted solid in the border colour; otherwise it is outlined in the text colour at the border
 * width.
 */
package com.android.apktouch.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.android.apktouch.R;

/**
 * 浮框自定义view
 */
public class FloatView extends View {
    Paint paint = null;
    //TextView文字颜色
    private int DEFAULT_TEXT_COLOR = 0;
    //TextView文字大小
    private final int DEFAULT_TEXT_SIZE = 22;
    // 边框宽度
    private final int DEFAULT_BORDER_WIDTH = 1;
    // 边框颜色
    private final int DEFAULT_BORDER_COLOR = 0;
    // 圆角半径
    private final int DEFAULT_RADIUS = 10;

    protected int textColor = DEFAULT_TEXT_COLOR;
    /**
     * Defaults are converted to pixels with the current display metrics: 22 sp for text, 1 dp for
     * the border and 10 dp for the radius.
     */
    protected int textSize = sp2px(DEFAULT_TEXT_SIZE);
    protected int borderWidth = dp2px(DEFAULT_BORDER_WIDTH);
    protected int borderColor = DEFAULT_BORDER_COLOR;
    protected int radius = dp2px(DEFAULT_RADIUS);
    protected String text = "";
    protected boolean isFill = false;

    public FloatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        obtainStyledAttributes(attrs);
        paint = new Paint();
    }

    private void obtainStyledAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.floatView);
        textColor = typedArray.getColor(
                R.styleable.floatView_floatTextColor,
                DEFAULT_TEXT_COLOR);
        textSize = (int) typedArray.getDimension(
                R.styleable.floatView_floatTextSize,
                textSize);
        borderWidth = (int) typedArray.getDimension(
                R.styleable.floatView_floatBorderWidth,
                borderWidth);
        borderColor = typedArray.getColor(
                R.styleable.floatView_floatBorderColor,
                DEFAULT_BORDER_COLOR);
        radius = (int) typedArray.getDimension(
                R.styleable.floatView_floatRadius,
                radius);
        // getString returns null when the attribute is absent; the empty check in onDraw covers
        // that case.
        text = typedArray.getString(
                R.styleable.floatView_floatTextContent);
        typedArray.recycle();
    }

    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        if (paint != null) {
            if (isFill) {
                paint.setColor(borderColor);
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setColor(textColor);
                paint.setStrokeWidth(borderWidth);
                paint.setStyle(Paint.Style.STROKE);
            }
            float x = getWidth() / 2f;
            float y = getHeight() / 2f;
            int r;
            // The radius is half the shorter side minus 2 pixels, so a 100 by 60 view gets a
            // circle of radius 28 centred at (50, 30).
            if (getWidth() > getHeight()) {
                r = getHeight() / 2;
            } else {
                r = getWidth() / 2;
            }
            r -= 2;
            canvas.drawCircle(x, y, r, paint);
        }
        // Text is drawn after the circle and is always filled in the text colour, whatever the
        // fill mode.
        if (!TextUtils.isEmpty(text)) {
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setStyle(Paint.Style.FILL);
            Rect mBounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), mBounds);
            // Integer halves of the text bounds centre the text: for a 100 by 60 view and bounds
            // of 40 by 20, x is 30 and the baseline y is 40.
            canvas.drawText(
                    text,
                    getWidth() / 2f - mBounds.width() / 2,
                    getHeight() / 2 + mBounds.height() / 2,
                    paint);
        }
        canvas.restore();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public void setFill(boolean isFill) {
        this.isFill = isFill;
        invalidate();
    }

    /**
     * Both conversions truncate the scaled value toward zero.
     */
    protected int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    protected int sp2px(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, getResources().getDisplayMetrics());
    }
}
