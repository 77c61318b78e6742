/*
 * Shows App items in SuggestLikeItemView rows, each created with a reference to this adapter. Each
 * view gets its position, the app, a default icon loaded once in the constructor and the caller's
 * icon-load listener.
 */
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
import com.android.apktouch.ui.view.item.SuggestLikeItemView;

import java.util.List;

public class SuggestLikeListAdapter extends BaseAdapter<IItem> {

    private ImageCache.OnIconLoadCompleteListener mIconListener;

    private Drawable mDefaultDrawable;

    public SuggestLikeListAdapter(Context context, List<IItem> items,
            ImageCache.OnIconLoadCompleteListener l) {
        super(context, items);
        mIconListener = l;
        // Loaded once and shared by every row as the placeholder icon.
        mDefaultDrawable = context.getResources().getDrawable(R.drawable.ic_icon_default);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SuggestLikeItemView itemView;
        if (convertView == null) {
            itemView = new SuggestLikeItemView(getContext(), this);
        } else {
            itemView = (SuggestLikeItemView) convertView;
        }

        // Items must be App instances for this cast; the view is refilled on each call whether new
        // or recycled.
        itemView.setData(position, (App) getItem(position), mDefaultDrawable, mIconListener);

        return itemView;
    }

}
