package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.ui.view.item.AppItemView;

import java.util.List;
import java.util.Map;

/**
 * App list rows (AppItemView). The view type follows AppListFragment: 0 normal, 1 rank,
 * 2 checkbox (no download button), 3 rank with download button.
 */
public class AppListAdapter extends BaseAdapter<IItem> {

    private ImageCache.OnIconLoadCompleteListener mIconListener;

    private Drawable mDefaultDrawable;

    private int mViewType;

    private boolean mShowSummary = true;

    private Map<String, IItem> mCheckedItem;

    public AppListAdapter(Context context, List<IItem> items, ImageCache.OnIconLoadCompleteListener l) {
        this(context, items, l, 0);
    }

    public AppListAdapter(Context context, List<IItem> items, ImageCache.OnIconLoadCompleteListener l,
            int viewType) {
        super(context, items);
        mIconListener = l;
        mViewType = viewType;
        // Loaded once and shared by all rows as the placeholder icon.
        mDefaultDrawable = context.getResources().getDrawable(R.drawable.ic_icon_default);
    }

    /**
     * Whether rows show the app summary line. Takes effect on the next bind.
     */
    public void setShowSummary(boolean show) {
        mShowSummary = show;
    }

    /**
     * The map of checked items (package name to item) used in checkbox mode; may be null.
     */
    public void setCheckedItem(Map<String, IItem> checkedItem) {
        mCheckedItem = checkedItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppItemView itemView;
        // Header and footer views are not recycled through here, so anything else is rebuilt.
        if (convertView instanceof AppItemView) {
            itemView = (AppItemView) convertView;
        } else {
            itemView = new AppItemView(getContext(), this);
        }

        itemView.setShowSummary(mShowSummary);
        itemView.setCheckedItem(mCheckedItem);
        // Every item must be an App, or the cast throws ClassCastException.
        itemView.setData(position, (App) getItem(position), mDefaultDrawable, mIconListener, mViewType);

        return itemView;
    }
}
