/*
 * Arranges three ZhutiItemView cells in one row from a layout and passes the click listener and
 * image size on to all three. setData always fills the first cell and shows the second and third
 * only when an App is given for them.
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

public class ZhutiHorizontalItemView extends LinearLayout {

	private ZhutiItemView mItemView1;
	private ZhutiItemView mItemView2;
	private ZhutiItemView mItemView3;
	
	private int mImageWidth;
	private int mImageHeight;

	public ZhutiHorizontalItemView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.zhuti_horizontal_item, this);
		mItemView1 = (ZhutiItemView) findViewById(R.id.zhuti_item1);
		mItemView2 = (ZhutiItemView) findViewById(R.id.zhuti_item2);
		mItemView3 = (ZhutiItemView) findViewById(R.id.zhuti_item3);
	}

	public void setOnItemClickListener(BaseGridListAdapter.OnItemClickListener l) {
		mItemView1.setOnItemClickListener(l);
		mItemView2.setOnItemClickListener(l);
		mItemView3.setOnItemClickListener(l);
	}

	public void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
		mItemView1.setImageSize(mImageWidth, mImageHeight);
		mItemView2.setImageSize(mImageWidth, mImageHeight);
		mItemView3.setImageSize(mImageWidth, mImageHeight);
	}

	public void setData(App app1, App app2, App app3, Drawable icon,
			ImageCache.OnIconLoadCompleteListener listener) {
		// app1 must be non-null, since the cell reads its name unconditionally.
		mItemView1.setData(app1, icon, listener);
		if (app2 != null) {
			mItemView2.setData(app2, icon, listener);
			mItemView2.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the empty cell's space, so a short last row stays
			// aligned with full ones.
			mItemView2.setVisibility(View.INVISIBLE);
		}

		if (app3 != null) {
			mItemView3.setData(app3, icon, listener);
			mItemView3.setVisibility(View.VISIBLE);
		} else {
			mItemView3.setVisibility(View.INVISIBLE);
		}
	}
}
