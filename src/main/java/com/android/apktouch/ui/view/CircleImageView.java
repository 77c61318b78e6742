/*
 * Clips the image view's drawing to a circle. onSizeChanged rebuilds a circular path, centred in
 * the area inside the padding with a radius of half its shorter side, and onDraw clips the canvas
 * to that path around the normal ImageView drawing.
 */
package com.android.apktouch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn inside the largest circle that fits its content area.
 */
public class CircleImageView extends ImageView {

    private final Path mClipPath = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        float width = w - left - getPaddingRight();
        float height = h - top - getPaddingBottom();
        mClipPath.reset();
        // For example, a 100×60 view with 10 px padding all round gives a centre of (50, 30) and a
        // radius of min(80, 40) / 2 = 20.
        mClipPath.addCircle(left + width / 2f, top + height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        // Restoring to the saved count drops the clip, so later drawing on this canvas is not cut
        // to the circle.
        canvas.restoreToCount(saveCount);
    }
}
