/*
 * Lists App items in UpdateItemView rows, each given the app, its position, a default icon, an
 * icon-load listener and whether its package is ignored. The adapter registers itself as each
 * view's download listener, and a started download is forwarded to whichever
 * ListItemTypeDealListener is set at that moment.
 */
package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.liqucn.adapter.BaseAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.listener.AppDownLoadListener;
import com.android.apktouch.listener.ListItemTypeDealListener;
import com.android.apktouch.ui.view.item.UpdateItemView;

import java.util.List;
import java.util.Map;

public class NewUpdateAdapter extends BaseAdapter<IItem> implements
		AppDownLoadListener {

	private List<IItem> mItems;

	private ImageCache.OnIconLoadCompleteListener mIconListener;

	private ListItemTypeDealListener mDealItemListener;

	/**
	 * Keyed by package name; when null, no item is treated as ignored.
	 */
	private Map<String, IgnoreUpdate> mIgnoreMap;

	private Drawable mDefaultDrawable;

	public NewUpdateAdapter(Context context, List<IItem> items,
			ImageCache.OnIconLoadCompleteListener iconListener,
			ListItemTypeDealListener l, Map<String, IgnoreUpdate> map) {
		super(context, items);
		mItems = items;
		mIconListener = iconListener;
		mDealItemListener = l;
		mIgnoreMap = map;
		mDefaultDrawable = getContext().getResources().getDrawable(
				R.drawable.ic_icon_default);
	}

	/**
	 * Replaces the listener that later startDownLoad calls read.
	 */
	public void setListener(ListItemTypeDealListener l) {
		mDealItemListener = l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UpdateItemView itemView;
		// Only an UpdateItemView is reused; any other recycled view is replaced by a new one.
		if (convertView != null && convertView instanceof UpdateItemView) {
			itemView = (UpdateItemView) convertView;
		} else {
			itemView = new UpdateItemView(getContext(), this);
		}

		App app = (App) getItem(position);
		boolean isIgnore = mIgnoreMap != null
				&& mIgnoreMap.containsKey(app.mPackageName);
		itemView.setData(app, position, mDefaultDrawable, mIconListener,
				isIgnore);
		itemView.setDownLoad(this, position);

		return itemView;
	}

	@Override
	public void startDownLoad(boolean isStart, int position, IItem item) {
		// Only starts are forwarded, and only when a listener is set; the item is cast to App and
		// sent with 0 and an empty string.
		if (isStart) {
			if (mDealItemListener != null) {
				App app = (App) item;
				mDealItemListener.DealItem(app, 0, "");
				Log.e("progress", "isStart = 333333  " + isStart + "   "
						+ app.mName);
			}
		}
	}
}
