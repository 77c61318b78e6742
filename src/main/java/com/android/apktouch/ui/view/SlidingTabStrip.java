package com.android.apktouch.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.apktouch.R;

import java.util.List;

/**
 * Horizontally scrolling row of text tabs built from a list of titles. The tabs are radio buttons
 * whose ids are their indexes (0 for the first title), so the checked id a listener hears is the
 * index of the chosen title. The checked tab is coloured and underlined.
 */
public class SlidingTabStrip extends HorizontalScrollView {

    private RadioGroup mTabGroup;
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener;
    /** Index of the tab last reported to the listener, -1 for none. */
    private int mReportedId = -1;
    private Paint mIndicatorPaint;
    private int mIndicatorHeight;
    private int mTabPadding;

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        float density = getResources().getDisplayMetrics().density;
        mIndicatorHeight = (int) (2 * density + 0.5f);
        mTabPadding = (int) (12 * density + 0.5f);
        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint.setColor(getResources().getColor(R.color.detail_tab_text_checked));

        mTabGroup = new RadioGroup(getContext());
        mTabGroup.setOrientation(RadioGroup.HORIZONTAL);
        mTabGroup.setGravity(Gravity.CENTER_VERTICAL);
        mTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup reports one check more than once, and -1 when a check is cleared;
                // the listener hears each newly checked tab once.
                if (checkedId < 0 || checkedId == mReportedId) {
                    return;
                }
                mReportedId = checkedId;
                scrollToTab(checkedId);
                invalidate();
                if (mCheckedChangeListener != null) {
                    mCheckedChangeListener.onCheckedChanged(group, checkedId);
                }
            }
        });
        addView(mTabGroup, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces the tabs with one per title and checks the first.
     */
    public void setTitles(List<String> titles) {
        mTabGroup.clearCheck();
        mTabGroup.removeAllViews();
        mReportedId = -1;
        ColorStateList textColors = new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
                new int[] { getResources().getColor(R.color.detail_tab_text_checked),
                        getResources().getColor(R.color.detail_tab_text_uncheck) });
        for (int i = 0; i < titles.size(); i++) {
            RadioButton tab = new RadioButton(getContext());
            tab.setId(i);
            tab.setButtonDrawable(null);
            tab.setBackground(null);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setTextSize(15);
            tab.setTextColor(textColors);
            tab.setText(titles.get(i));
            mTabGroup.addView(tab, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mTabGroup.check(0);
    }

    /**
     * The listener hears the index of each newly checked tab.
     */
    public void setCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
    }

    private void scrollToTab(int index) {
        final View tab = mTabGroup.getChildAt(index);
        // Posted so a tab added just now has been laid out.
        post(new Runnable() {
            @Override
            public void run() {
                int target = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
                smoothScrollTo(Math.max(0, target), 0);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = mTabGroup.findViewById(mTabGroup.getCheckedRadioButtonId());
        if (tab != null) {
            int bottom = getHeight();
            canvas.drawRect(tab.getLeft() + mTabPadding, bottom - mIndicatorHeight,
                    tab.getRight() - mTabPadding, bottom, mIndicatorPaint);
        }
    }
}
