/*
 * onMeasure and onLayout walk the visible children in the same order and apply the same wrap test.
 * onMeasure sums the line widths and heights to size the view. onLayout then places each child at
 * a running left and top position. Because both use the same rule, a child starts a new line in
 * layout exactly when it did in measuring.
 */
package android.liqucn.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit
 * (tag clouds). Between two children on a line and between lines there is a gap of 8dp.
 */
public class FlowLayout extends ViewGroup {

    private int mSpacing;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 8dp to pixels, rounded to nearest; density 1.5 gives 12 + 0.5 = 12.5, truncated
        // to 12.
        mSpacing = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified width the limit is effectively infinite, so all children fit on one
        // line.
        int maxLineWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int usedHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            // Requiring lineWidth > 0 places a child wider than the limit alone on its line
            // instead of leaving an empty line; with limit 100, gap 8 and widths 40, 40, 30, the
            // third child wraps because 88 + 8 + 30 = 126.
            if (lineWidth > 0 && lineWidth + mSpacing + childWidth > maxLineWidth) {
                // Next line.
                usedWidth = Math.max(usedWidth, lineWidth);
                usedHeight += lineHeight + mSpacing;
                lineWidth = childWidth;
                lineHeight = child.getMeasuredHeight();
            } else {
                // The gap is added only between children, never before the first child on a line.
                lineWidth += (lineWidth > 0 ? mSpacing : 0) + childWidth;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
        }
        // The loop closes a line only when the next child wraps, so the last line is added here.
        usedWidth = Math.max(usedWidth, lineWidth);
        usedHeight += lineHeight;
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            // The left position already includes the previous child's trailing gap, so this test
            // equals the one used while measuring: padding + lineWidth + gap + childWidth > width
            // − right padding.
            if (left > getPaddingLeft() && left + childWidth > maxRight) {
                left = getPaddingLeft();
                top += lineHeight + mSpacing;
                lineHeight = 0;
            }
            child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
            // Adding the gap after each child means the next wrap test and placement already count
            // it.
            left += childWidth + mSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}
