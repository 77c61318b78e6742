/*
 * Shows Subject items in SubjectItemView rows, each given its subject and one icon-load listener
 * supplied by the caller, who decides how to react when an icon arrives.
 */
package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.liqu.market.model.IItem;
import android.liqu.market.model.Subject;
import android.liqucn.adapter.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.ui.view.item.SubjectItemView;

import java.util.List;

public class SubjectAdapter extends BaseAdapter<IItem> {

	private ImageCache.OnIconLoadCompleteListener mIconListener;

	public SubjectAdapter(Context context, List<IItem> items, ImageCache.OnIconLoadCompleteListener l) {
		super(context, items);
		mIconListener = l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SubjectItemView itemView;
		if (convertView == null) {
			itemView = new SubjectItemView(getContext());
		} else {
			itemView = (SubjectItemView) convertView;
		}

		// Every item must be a Subject, as it is cast without a check; new and recycled views
		// alike are refilled here.
		itemView.setData((Subject) getItem(position), mIconListener);

		return itemView;
	}

}
