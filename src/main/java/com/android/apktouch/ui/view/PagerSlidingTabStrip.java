/*
 * Keeps a row of equal-width text tabs in step with a ViewPager. setViewPager builds one tab per
 * adapter page and registers a page listener. While the pager scrolls, the listener stores the
 * page position and fraction and asks for a redraw, and onDraw slides the underline between the
 * matching tabs. When a page is selected, its title gets the checked colour and the strip scrolls
 * to centre that tab.
 */
package com.android.apktouch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.apktouch.R;

/**
 * Row of tabs above a ViewPager, one per page, titled with the adapter's page titles. A tap on a
 * tab turns the pager to its page; an underline follows the pager while it scrolls and the
 * current page's title is coloured.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private LinearLayout mTabsContainer;
    private int mCurrentPosition;
    private float mCurrentPositionOffset;
    private Paint mIndicatorPaint;
    private int mIndicatorHeight;
    private int mTabPadding;
    private int mCheckedColor;
    private int mUncheckColor;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the container to at least the strip's width, so the weighted
        // tabs share that width.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default, and without this the underline would never be
        // drawn.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to px, rounding to the nearest pixel: at density 3, 2 dp gives (int) 6.5 = 6
        // px and 16 dp gives 48 px.
        mIndicatorHeight = (int) (2 * density + 0.5f);
        mTabPadding = (int) (16 * density + 0.5f);
        mCheckedColor = getResources().getColor(R.color.detail_tab_text_checked);
        mUncheckColor = getResources().getColor(R.color.detail_tab_text_uncheck);
        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint.setColor(mCheckedColor);

        mTabsContainer = new LinearLayout(getContext());
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set first, and follows the pager.
     */
    public void setViewPager(final ViewPager pager) {
        // The adapter is read only here, so pages added later get no tab until setViewPager runs
        // again.
        PagerAdapter adapter = pager.getAdapter();
        // Each call registers one more listener on the pager; none is removed here.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the left of the two pages on screen, and positionOffset is the
                // fraction scrolled toward the next page, from 0 up to just below 1.
                mCurrentPosition = position;
                mCurrentPositionOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
                scrollToTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Clearing the old tabs first lets setViewPager be called again without duplicating them.
        mTabsContainer.removeAllViews();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setTextSize(15);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Tabs share the strip's width equally.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        // Sets the underline and colours for the page already shown, before any page event
        // arrives.
        mCurrentPosition = pager.getCurrentItem();
        mCurrentPositionOffset = 0f;
        updateTabColors(mCurrentPosition);
        invalidate();
    }

    private void updateTabColors(int selected) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            ((TextView) mTabsContainer.getChildAt(i)).setTextColor(i == selected ? mCheckedColor : mUncheckColor);
        }
    }

    private void scrollToTab(int position) {
        View tab = mTabsContainer.getChildAt(position);
        // Centres the tab. In a 360 px strip, a 120 px tab at left 480 scrolls to 480 - (360 -
        // 120) / 2 = 360. A tab near the start gives a negative target, which is clamped to 0.
        smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View current = mTabsContainer.getChildAt(mCurrentPosition);
        // There is no tab at this index, for example before setViewPager or with an empty adapter,
        // so no underline is drawn.
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        // Between two pages the underline slides from one tab to the next.
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        if (next != null && mCurrentPositionOffset > 0f) {
            // Example: tabs at 0–100 and 100–200 with an offset of 0.25 give an underline from 25
            // to 125.
            left += (next.getLeft() - left) * mCurrentPositionOffset;
            right += (next.getRight() - right) * mCurrentPositionOffset;
        }
        int height = getHeight();
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
    }
}
