/*
 * Shows one advertisement row inside this LinearLayout. A close button hides the row, and a tap
 * anywhere else opens the app detail screen for the bound Ad's id. setData stores the Ad and loads
 * its image. When the bitmap arrives, the ImageView is resized to span the shorter screen side
 * minus list padding on both sides, keeping the bitmap's aspect ratio. setData has to run before
 * the row can be tapped, because the tap handler reads mData.mId.
 */
package com.android.apktouch.ui.view.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.liqu.market.model.Ad;
import android.liqucn.util.DeviceUtil;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.apktouch.R;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class AdItemView extends LinearLayout {
	/**
	 * Ad stored by setData and read by the row click handler to pick which app detail to open.
	 */
	private Ad mData;

	public AdItemView(Context context) {
		super(context);
		init();
	}

	public AdItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AdItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor calls this, so the layout and both listeners exist whichever constructor
	 * the inflater uses.
	 */
	private void init() {

		LayoutInflater.from(getContext()).inflate(R.layout.ad_item, this);
		findViewById(R.id.close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppDetailActivity.launch(v.getContext(), mData.mId, null);
			}
		});
	}

	/**
	 * GONE rather than INVISIBLE, so the closed row takes no space in its parent.
	 */
	public void hide() {
		setVisibility(View.GONE);
	}

	public void setData(Ad data) {
		mData = data;
		ImageView imageView = (ImageView) findViewById(R.id.ad_image);
		ImageLoaderHelper.displaySingleImage(data.mImageUrl, imageView, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					ImageView v = (ImageView) view;

					int screenWidth = DeviceUtil.getScreenWidth(getContext());
					int screenHeight = DeviceUtil.getScreenHeight(getContext());
					int padding = getResources().getDimensionPixelSize(R.dimen.list_padding);

					// Using the shorter side gives the same width in portrait and landscape.
					// Example: on a 720x1280 screen with padding 16, w = 720 - 32 = 688; a 600x200
					// bitmap then gets h = (int)(200 * 688/600) = 229.
					int w = Math.min(screenWidth, screenHeight) - padding * 2;
					int h = (int) (loadedImage.getHeight() * ((float) w / loadedImage.getWidth()));

					// Replaces the image's layout params with fixed pixel sizes, so later bitmaps
					// are resized again on each load.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
					v.setLayoutParams(params);
				}
			}
		}, false);
	}

}
