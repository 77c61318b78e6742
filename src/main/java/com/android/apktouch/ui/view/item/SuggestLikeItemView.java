package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;

import com.android.apktouch.cache.ImageCache;

/**
 * Row of the "you may also like" list: an AppItemView in the normal style (badges, summary,
 * size and download button).
 */
public class SuggestLikeItemView extends AppItemView {

	public SuggestLikeItemView(Context context, BaseAdapter<IItem> adapter) {
		super(context, adapter);
	}

	public void setData(int position, App item, Drawable defaultDrawable, ImageCache.OnIconLoadCompleteListener l) {
		setData(position, item, defaultDrawable, l, 0);
	}
}
