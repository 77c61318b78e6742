/*
 * Shows one clickable image for an App record. Each constructor inflates the bizhi_item layout
 * into this view and registers one click listener on the whole row. setData stores the record and
 * hands its icon URL to the inherited setIcon. A click passes that stored record to whatever item
 * listener setOnItemClickListener installed last.
 */
package com.android.apktouch.ui.view.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqucn.adapter.BaseGridListAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;

public class BizhiItemView extends BaseIconItemView {

	private ImageView mImageView;

	private App mData;

	public BizhiItemView(Context context) {
		super(context);
		init();
	}

	public BizhiItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(11)
	public BizhiItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Replaces any earlier listener; passing null turns row clicks into no-ops.
	 */
	public void setOnItemClickListener(BaseGridListAdapter.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	private BaseGridListAdapter.OnItemClickListener mOnItemClickListener;

	/**
	 * Reads mData at click time, so it reports the record from the latest setData call, or null if
	 * setData has not run yet.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(v, mData);
			}
		}
	};

	/**
	 * Overwrites the image's layout params with a LinearLayout.LayoutParams of exactly width by
	 * height, so any margins or weight set in the layout XML are lost.
	 */
	public void setImageSize(int width, int height) {
		mImageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}

	/**
	 * Wires the listener to this whole view rather than the image, so taps anywhere in the row
	 * count.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.bizhi_item, this);
		mImageView = (ImageView) this.findViewById(R.id.image);
		this.setOnClickListener(mOnClickListener);
	}

	/**
	 * item must be non-null, because its mIconUrl is read straight away.
	 */
	public void setData(App item, Drawable defaultDrawable,
			ImageCache.OnIconLoadCompleteListener iconListener) {
		mData = item;
		this.setIcon(mData.mIconUrl, mImageView, defaultDrawable, iconListener);
	}
}
