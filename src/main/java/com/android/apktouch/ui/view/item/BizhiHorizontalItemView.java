/*
 * A row holding two BizhiItemView cells from bizhi_horizontal_item, so items can be laid out two
 * per row. The click listener and image size are passed on to both cells. setData always binds the
 * first item and binds the second only when one is given.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqucn.adapter.BaseGridListAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;

public class BizhiHorizontalItemView extends LinearLayout {

	private BizhiItemView mItemView1;
	private BizhiItemView mItemView2;

	private int mImageWidth;
	private int mImageHeight;

	public BizhiHorizontalItemView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.bizhi_horizontal_item, this);

		mItemView1 = (BizhiItemView) findViewById(R.id.bizhi_item1);
		mItemView2 = (BizhiItemView) findViewById(R.id.bizhi_item2);
	}

	public void setOnItemClickListener(BaseGridListAdapter.OnItemClickListener l) {
		mItemView1.setOnItemClickListener(l);
		mItemView2.setOnItemClickListener(l);
	}

	/**
	 * Both cells receive the same width and height, keeping the two halves of the row alike.
	 */
	public void setImageSize(int w, int h) {
		mImageWidth = w;
		mImageHeight = h;

		mItemView1.setImageSize(mImageWidth, mImageHeight);
		mItemView2.setImageSize(mImageWidth, mImageHeight);
	}

	public void setData(App item1, App item2, Drawable defaultDrawable, ImageCache.OnIconLoadCompleteListener l) {
		mItemView1.setData(item1, defaultDrawable, l);
		if (item2 != null) {
			mItemView2.setData(item2, defaultDrawable, l);
			mItemView2.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the empty second cell's space, so the first cell
			// keeps its place in the row when the item count is odd.
			mItemView2.setVisibility(View.INVISIBLE);
		}
	}

}
