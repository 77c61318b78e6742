/*
 * A filter bar of up to four header items (main, first-level category, second-level category and
 * sort), each labelled with the checked entry of its list. A tap forwards the item's list and
 * current index to the OnItemClickListener, then highlights the item. The host reports a choice
 * back through onCheckedChange, which relabels the item, stores the index, builds a request URL
 * and calls onDataRefresh. setData must come before category or sort taps and onCheckedChange, and
 * setMainData before main ones; onDialogDismiss clears every highlight.
 */
package com.android.apktouch.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.liqu.market.model.Category;
import android.liqu.market.model.ListCategory;
import android.liqucn.util.StringUtil;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.apktouch.R;

import java.util.List;

public class ListCategoryView extends LinearLayout {

    public static final String TYPE_MAIN = "main";

    public static final String TYPE_CATEGORY1 = "cat1";

    public static final String TYPE_CATEGORY2 = "cat2";

    public static final String TYPE_SORT = "sort";

    private View mMainItemView;

    private View mItemView1;

    private View mItemView2;

    private View mSortItemView;

    private View mMainLineView;

    private View mLineView1;

    private View mLineView2;

    private ListCategory mData;

    private List<Category> mMainData;

    private int mCategory1CheckItem;

    private int mCategory2CheckItem;

    private int mSortCheckedItem;

    private int mMainCheckedItem;

    private OnItemClickListener mListener;

    private String mCurrentUrl;

    private String mCurrentSort;

    private boolean mDisable;

    /**
     * Each header view carries its TYPE_ constant as a tag, set in init, and the tag selects which
     * list and checked index go to the listener. With a listener set and mDisable true, category
     * and sort taps return before reaching the listener and before the highlight, while main taps
     * still pass.
     */
    private OnClickListener mInnerItemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                String type = (String) v.getTag();
                if (StringUtil.equals(type, TYPE_CATEGORY1)) {
                    if (mDisable) {
                        return;
                    }
                    mListener.onClick(v, mData.mCategoryList1, mCategory1CheckItem, type);
                } else if (StringUtil.equals(type, TYPE_CATEGORY2)) {
                    if (mDisable) {
                        return;
                    }
                    mListener.onClick(v, mData.mCategoryList2, mCategory2CheckItem, type);
                } else if (StringUtil.equals(type, TYPE_SORT)) {
                    if (mDisable) {
                        return;
                    }
                    mListener.onClick(v, mData.mCategorySortList, mSortCheckedItem, type);
                } else if (StringUtil.equals(type, TYPE_MAIN)) {
                    mListener.onClick(v, mMainData, mMainCheckedItem, type);
                }
            }
            // Marks the tapped item active (dark background, up arrow) until it is relabelled or
            // onDialogDismiss runs.
            changeItemState(v, true);
        }
    };

    public interface OnItemClickListener {
        /**
         * 刷新数据
         * 
         * @param url
         */
        public void onDataRefresh(String url);

        /**
         * Called after the view has already stored the new index and relabelled the item.
         */
        public void onCheckedChange(int checkItem, String type);

        public void onClick(View anchor, List<Category> source, int currentCheckItem, String type);
    }

    @TargetApi(11)
    public ListCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ListCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListCategoryView(Context context) {
        super(context);
        init();
    }

    /**
     * The inflated layout must contain all of these ids, since each view is used without a null
     * check. The line views are separators shown or hidden together with the second-level and sort
     * items.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.list_category_view, this);
        mMainItemView = findViewById(R.id.main_item1);
        mMainItemView.setTag(TYPE_MAIN);
        mMainItemView.setOnClickListener(mInnerItemClickListener);
        mItemView1 = findViewById(R.id.category_item1);
        mItemView1.setTag(TYPE_CATEGORY1);
        mItemView1.setOnClickListener(mInnerItemClickListener);
        mItemView2 = findViewById(R.id.category_item2);
        mItemView2.setTag(TYPE_CATEGORY2);
        mItemView2.setOnClickListener(mInnerItemClickListener);
        mSortItemView = findViewById(R.id.category_sort_item);
        mSortItemView.setTag(TYPE_SORT);
        mSortItemView.setOnClickListener(mInnerItemClickListener);
        mLineView1 = findViewById(R.id.category_line1);
        mLineView2 = findViewById(R.id.category_line2);
        mMainLineView = findViewById(R.id.main_line1);
    }

    /**
     * 设置主分类数据
     * 
     * @param categories
     * @param checkedItem
     */
    public void setMainData(List<Category> categories, int checkedItem) {
        // The list must not be empty, because the fallback reads entry 0.
        mMainData = categories;
        mMainCheckedItem = checkedItem;
        // An index of 0 or one out of range shows the first entry, but mMainCheckedItem keeps the
        // given value; checkedItem 5 on three entries shows entry 0 while
        // getCheckedItem(TYPE_MAIN) returns 5.
        if (mMainCheckedItem != 0 && mMainCheckedItem < mMainData.size()) {
            setItemView(mMainItemView, mMainData.get(mMainCheckedItem).mName, false);
        } else {
            setItemView(mMainItemView, mMainData.get(0).mName, false);
        }
        mMainItemView.setVisibility(View.VISIBLE);
        mMainLineView.setVisibility(View.VISIBLE);
    }

    /**
     * 填充数据（会保留之前的选择项，如果数据有可能发生了变化，清除选择项）
     * 
     * @param data
     */
    public void setData(ListCategory data) {
        // 判断数据是否发生变化
        refreshData(data);

        // mData is replaced only after refreshData has compared the old lists with the new ones.
        mData = data;

        // 一级分类
        if (data.mCategoryList1 != null && data.mCategoryList1.size() > 0) {
            // On every setData the URL restarts from the first first-level entry, even when a kept
            // index labels another entry.
            mCurrentUrl = data.mCategoryList1.get(0).mUrl;
            if (mCategory1CheckItem != 0 && mCategory1CheckItem < data.mCategoryList1.size()) {
                setItemView(mItemView1, data.mCategoryList1.get(mCategory1CheckItem).mName, false);
            } else {
                setItemView(mItemView1, data.mCategoryList1.get(0).mName, false);
            }
            mItemView1.setVisibility(View.VISIBLE);
        } else {
            mItemView1.setVisibility(View.GONE);
        }

        // 二级分类
        if (data.mCategoryList2 != null && data.mCategoryList2.size() > 0) {
            // Same fallback as the first level: index 0 or out of range shows entry 0.
            if (mCategory2CheckItem != 0 && mCategory2CheckItem < data.mCategoryList2.size()) {
                setItemView(mItemView2, data.mCategoryList2.get(mCategory2CheckItem).mName, false);
            } else {
                setItemView(mItemView2, data.mCategoryList2.get(0).mName, false);
            }
            mItemView2.setVisibility(View.VISIBLE);
            mLineView1.setVisibility(View.VISIBLE);
        } else {
            mItemView2.setVisibility(View.GONE);
            mLineView1.setVisibility(View.GONE);
        }

        // 排序类型
        if (data.mCategorySortList != null && data.mCategorySortList.size() > 0) {
            if (mSortCheckedItem != 0 && mSortCheckedItem < data.mCategorySortList.size()) {
                setItemView(mSortItemView, data.mCategorySortList.get(mSortCheckedItem).mName,
                        false);
            } else {
                setItemView(mSortItemView, data.mCategorySortList.get(0).mName, false);
            }
            mSortItemView.setVisibility(View.VISIBLE);
            mLineView2.setVisibility(View.VISIBLE);
        } else {
            mSortItemView.setVisibility(View.GONE);
            mLineView2.setVisibility(View.GONE);
        }
    }

    /**
     * Resets a checked index to 0 only when its list differs from the previous data. On the first
     * call mData is null, so indices set earlier are kept; the main index is never reset here.
     */
    private void refreshData(ListCategory data) {
        if (mData == null) {
            return;
        }
        if (!equalsList(mData.mCategoryList1, data.mCategoryList1)) {
            mCategory1CheckItem = 0;
        }
        if (!equalsList(mData.mCategoryList2, data.mCategoryList2)) {
            mCategory2CheckItem = 0;
        }
        if (!equalsList(mData.mCategorySortList, data.mCategorySortList)) {
            mSortCheckedItem = 0;
        }
    }

    /**
     * True when both lists are null, or both have the same size and Category.equals holds pair by
     * pair in order; one null gives false. Example: [a, b] against [a, b] is true, [a, b] against
     * [b, a] is false.
     */
    private boolean equalsList(List<Category> sour, List<Category> dest) {
        boolean result = false;
        if (sour != null && dest != null) {
            if (sour.size() == dest.size()) {
                result = true;
                for (int i = 0; i < sour.size(); i++) {
                    if (!sour.get(i).equals(dest.get(i))) {
                        result = false;
                        break;
                    }
                }
            }
        } else if (sour == null && dest == null) {
            result = true;
        }
        return result;
    }

    public ListCategory getData() {
        return mData;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setDisable(boolean b) {
        mDisable = b;
    }

    /**
     * An unknown type returns 0, the same as a first-entry choice.
     */
    public int getCheckedItem(String type) {
        if (StringUtil.equals(type, TYPE_CATEGORY1)) {
            return mCategory1CheckItem;
        } else if (StringUtil.equals(type, TYPE_CATEGORY2)) {
            return mCategory2CheckItem;
        } else if (StringUtil.equals(type, TYPE_SORT)) {
            return mSortCheckedItem;
        } else if (StringUtil.equals(type, TYPE_MAIN)) {
            return mMainCheckedItem;
        }
        return 0;
    }

    /**
     * Every caller passes false, so relabelling an item also drops its highlight.
     */
    private void setItemView(View view, String text, boolean isClick) {
        ((TextView) view.findViewById(R.id.text)).setText(text);
        changeItemState(view, isClick);
    }

    private void changeItemState(View v, boolean isClick) {
        if (isClick) {
            v.setBackgroundColor(0xFF333333);
            ((ImageView) v.findViewById(R.id.image))
                    .setImageResource(R.drawable.ic_list_category_arrow_up);
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) v.findViewById(R.id.image))
                    .setImageResource(R.drawable.ic_list_category_arrow_down);
        }
    }

    /**
     * item must be a valid index into the matching list, which is read without a bounds check.
     */
    public void onCheckedChange(String type, int item) {
        if (StringUtil.equals(type, TYPE_CATEGORY1)) {
            mCategory1CheckItem = item;
            mCurrentUrl = mData.mCategoryList1.get(item).mUrl;
            setItemView(mItemView1, mData.mCategoryList1.get(item).mName, false);
        } else if (StringUtil.equals(type, TYPE_CATEGORY2)) {
            mCategory2CheckItem = item;
            // Choosing a second-level entry resets the first-level index to 0 without relabelling
            // the first-level item.
            mCategory1CheckItem = 0;
            mCurrentUrl = mData.mCategoryList2.get(item).mUrl;
            setItemView(mItemView2, mData.mCategoryList2.get(item).mName, false);
        } else if (StringUtil.equals(type, TYPE_SORT)) {
            mSortCheckedItem = item;
            // A sort choice keeps mCurrentUrl and only changes the parameter appended to it.
            mCurrentSort = mData.mCategorySortList.get(item).mRequestParam;
            setItemView(mSortItemView, mData.mCategorySortList.get(item).mName, false);
        } else if (StringUtil.equals(type, TYPE_MAIN)) {
            mMainCheckedItem = item;
            setItemView(mMainItemView, mMainData.get(item).mName, false);
        }
        if (mListener != null) {
            if (!StringUtil.equals(type, TYPE_MAIN)) {
                // The request is the current URL, plus "&" and the sort parameter when one is set;
                // URL "U" with sort "s" gives "U&s", and with no sort just "U". Main choices skip
                // this call.
                mListener.onDataRefresh(mCurrentUrl
                        + (StringUtil.isEmpty(mCurrentSort) ? "" : "&" + mCurrentSort));
            }
            mListener.onCheckedChange(item, type);
        }
    }

    /**
     * Puts all four items back to the idle look (transparent background, down arrow).
     */
    public void onDialogDismiss() {
        changeItemState(mItemView1, false);
        changeItemState(mItemView2, false);
        changeItemState(mSortItemView, false);
        changeItemState(mMainItemView, false);
    }

    public static interface OnDataLoadListener {

        public void onLoad(ListCategory data);
    }

}
