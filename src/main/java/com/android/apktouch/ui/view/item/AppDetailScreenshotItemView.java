/*
 * Inflates one screenshot tile and, in setData, loads the given image address with Glide into the
 * screenshot ImageView. The default image and the "click to show" view are looked up at
 * construction but are not changed by this class.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;
import com.bumptech.glide.Glide;

import java.util.HashSet;

public class AppDetailScreenshotItemView extends RelativeLayout {

	private ImageView mScreenshotImageView;

	private View mDefaultImageView;

	/**
	 * 点击查看大图
	 */
	private View mClickToShowView;
	private  Context mContext;

	public AppDetailScreenshotItemView(Context context) {
		super(context);
		this.mContext = context;
		initAppDetailScreenshotItemView();
	}

	private void initAppDetailScreenshotItemView() {
		LayoutInflater.from(getContext()).inflate(R.layout.app_detail_screenshot_item, this);

		mScreenshotImageView = (ImageView) findViewById(R.id.screenshot_image);
		mDefaultImageView = findViewById(R.id.default_image);
		mClickToShowView = findViewById(R.id.click_show_screenshot_txt);
	}

	public void setData(String data, HashSet<String> set, ImageCache.OnIconLoadCompleteListener l) {
		// FIT_XY stretches each screenshot to the ImageView bounds and ignores its aspect ratio,
		// so every tile has the same shape.
		mScreenshotImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		 Glide.with(mContext)
		 .load(data)
		 .into(mScreenshotImageView);
	}
}
