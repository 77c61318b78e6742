/*
 * Tab strip for a detail pager: a row of caller-supplied tab labels plus a sliding indicator image
 * drawn as a green line with a centred arrow. setTitles wires the labels and the ViewPager
 * together, so that a label click selects a page and a page change, through the page listener,
 * slides the indicator, recolours the labels and notifies the tab-change listener. Each measure
 * pass recomputes the per-tab width from the measured width and the page count and rebuilds the
 * indicator when that width changes. Fragments supplied through setFragments are refreshed when
 * certain pages are selected.
 */
package android.liqucn.market.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.liqucn.util.DeviceUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.codec.DensityUtil;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.apktouch.R;
import com.android.apktouch.ui.fragment.NewManageUpdateListFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DetailPagerTitleStrip extends FrameLayout {
    private TextView[] mTabViews;

    private int mWidth;// 布局宽度
    private int mIndicatorWidth;// 游标的宽度
    private ImageView mIndicatorImageView;// 动画图片

    /**
     * Index of the selected page, updated only by onPageSelected; it is the start point of the
     * next indicator slide.
     */
    private int mCurrentItem;
    private int mOffset;

    /**
     * Starts at 1 so the width division in initIndicator works before setTitles supplies the real
     * page count.
     */
    private int mPagerNum = 1;

    private int mLineHeight = 1;// 变色线高度

    private ViewPager mViewPager;

    private OnHomeTabChangeListener mListener;

    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    public DetailPagerTitleStrip(Context context) {
        super(context);
        init();
    }

    public DetailPagerTitleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Constructed before dip2px is used, which suggests the static conversion depends on this
        // instance's context.
        new DensityUtil(getContext());

        mLineHeight = DensityUtil.dip2px(1);

        mIndicatorImageView = new ImageView(getContext());
        mIndicatorImageView.setScaleType(ImageView.ScaleType.MATRIX);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(mIndicatorImageView, params);
    }

    /**
     * Builds a bitmap of totalWidth by (line height + arrow height): a filled line across the top,
     * with the arrow drawn centred just below it. Returns null, after logging, if decoding or
     * drawing throws.
     */
    private Drawable createIndicatorImage(int width) {
        try {
            Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_tab_indicator_arrow);

            int arrowWith = arrowBitmap.getWidth();
            int arrowHeight = arrowBitmap.getHeight();

            int lineBgHeight = mLineHeight + arrowHeight;

            // The requested width is scaled by the screen density, so the bitmap can be wider than
            // the indicator view it is placed in.
            int totalWidth = (int) (width * DeviceUtil
                    .getScreenDensity(getContext()));
            Bitmap bgBitmap = Bitmap.createBitmap(totalWidth, lineBgHeight,
                    Bitmap.Config.ARGB_8888);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFF5dba29);
            Canvas canvas = new Canvas(bgBitmap);
            canvas.drawRect(0, 0, totalWidth, mLineHeight, paint);

            // Centres the arrow horizontally; for example, a totalWidth of 300 and an arrow 20
            // wide give a left edge of 140.
            int paddingLeft = (totalWidth - arrowWith) / 2;
            canvas.drawBitmap(arrowBitmap, paddingLeft, mLineHeight, paint);

            return new BitmapDrawable(bgBitmap);
        } catch (Exception e) {
            LQLog.logE(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Runs on every measure pass, but it rebuilds the indicator drawable only when the per-tab
     * width changes. For example, 1080 pixels across 3 pages gives 360.
     */
    private void initIndicator() {
        int w = mWidth / mPagerNum;// Tab宽度
        if (w != mIndicatorWidth) {
            mIndicatorWidth = w;
            Drawable drawable = createIndicatorImage(mIndicatorWidth);
            mIndicatorImageView.setLayoutParams(new LayoutParams(
                    mIndicatorWidth, LayoutParams.WRAP_CONTENT));
            mIndicatorImageView.setImageDrawable(drawable);
        }

        // Once the block above has run, mIndicatorWidth equals mWidth / mPagerNum, so this
        // evaluates to 0 and the matrix adds no shift.
        mOffset = (mWidth / mPagerNum - mIndicatorWidth) / 3;
        Matrix matrix = new Matrix();
        matrix.postTranslate(mOffset, 0);
        mIndicatorImageView.setImageMatrix(matrix);

        // After a re-measure, the indicator is jumped straight back to the current tab with a
        // zero-duration animation.
        if (mCurrentItem > 0) {
            mIndicatorImageView.clearAnimation();
            indicatorScroll(0, mCurrentItem, 0);
        }
    }

    public void setOnHomeTabChangeListener(OnHomeTabChangeListener listener) {
        mListener = listener;
    }

    /**
     * Replaces any page listener already set on the pager. Each label is tagged with its index, so
     * a click selects that page, which in turn reaches onPageSelected.
     */
    public void setTitles(final int pagerNumber, ViewPager viewPager,
                          TextView[] views) {
        this.mPagerNum = pagerNumber;

        this.mViewPager = viewPager;
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);

        mTabViews = views;

        OnClickListener labelOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer index = (Integer) v.getTag();
                // Indices 0 to 2 each report a named analytics event. Any other index is only
                // paged to.
                switch (index) {
                    case 0:
                        MobclickAgent.onEvent(getContext(), "details");
                        break;
                    case 1:
                        MobclickAgent.onEvent(getContext(), "comment");
                        break;
                    case 2:
                        MobclickAgent.onEvent(getContext(), "recommend");
                        break;
                }
                if (index == null) {
                    return;
                }
                mViewPager.setCurrentItem(index);
            }
        };

        for (int i = 0; i < mTabViews.length; i++) {
            TextView textview = mTabViews[i];
            textview.setOnClickListener(labelOnClickListener);
            textview.setTag(i);
        }
    }

    public interface OnHomeTabChangeListener {
        void onTabChange(int labelIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the size part of the width spec, whatever its mode, as the strip width.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);

        initIndicator();
    }

    /**
     * A slide step is one tab width plus the offset on both sides. With an offset of 0 and a tab
     * width of 360, moving from 1 to 2 translates from 360 to 720.
     */
    private void indicatorScroll(int from, int to, long duration) {
        int oneWidth = mOffset * 2 + mIndicatorWidth;

        float fromXDelta = 0;
        if (from == 0) {
            fromXDelta = 0;
        } else {
            fromXDelta = from * oneWidth;
        }
        float toXDelta = 0;
        if (to == 0) {
            toXDelta = 0;
        } else {
            toXDelta = oneWidth * to;
        }

        Animation animation = new TranslateAnimation(fromXDelta, toXDelta, 0,
                0);
        // Keeps the indicator at its end position after the animation, since the view's layout
        // position stays at the first tab.
        animation.setFillAfter(true);
        animation.setDuration(duration);
        mIndicatorImageView.startAnimation(animation);
    }

    public ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return mOnPageChangeListener;
    }

    /**
     * Only page selection is handled; scroll progress is ignored, so the indicator moves after a
     * page settles rather than tracking the drag.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The slide must start from mCurrentItem before it is overwritten with the new
            // position.
            indicatorScroll(mCurrentItem, position, 300);
            mCurrentItem = position;
            if (mListener != null) {
                mListener.onTabChange(mCurrentItem);
            }
            if (mTabViews != null) {
                for (int i = 0; i < mTabViews.length; i++) {
                    TextView textView = mTabViews[i];
                    if (i == position) {
                        textView.setTextColor(getResources().getColor(
                                R.color.detail_tab_text_checked));
                    } else {
                        textView.setTextColor(getResources().getColor(
                                R.color.detail_tab_text_uncheck));
                    }
                }
            }
            // Pages 0 and 2 have their fragments refreshed on each selection, and only when more
            // than one fragment was supplied.
            if (fragmentList.size() > 1) {
                if (position == 0) {
                    ((NewManageUpdateListFragment) fragmentList.get(position)).refresh();
                } else if (position == 2) {
                    ((NewManageUpdateListFragment) fragmentList.get(position)).refresh();
                }
            }

        }
    };

    /**
     * The supplied list is stored as is, not copied; until this is called the list is empty and no
     * refresh happens.
     */
    public void setFragments(List<Fragment> list) {
        this.fragmentList = list;
    }
}
