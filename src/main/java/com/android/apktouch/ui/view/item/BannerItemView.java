/*
 * Shows a banner image stretched to fill the view. setData goes through BaseIconItemView.setIcon.
 * When setIcon reports that an image was shown but no local file exists yet, a GetImageFileTask
 * thread is started to find the cached file and store it on the Banner for later binds.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.Banner;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.apktouch.cache.ImageCache;

public class BannerItemView extends BaseIconItemView {

	private ImageView mImageView;

	public BannerItemView(Context context) {
		super(context);
		initBannerItemView();
	}

	private void initBannerItemView() {
		mImageView = new ImageView(getContext());
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mImageView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mImageView);
	}

	public void setData(Banner item, Drawable defaultDrawable, ImageCache.OnIconLoadCompleteListener l) {
		boolean hasGetIcon = super.setIcon(item.mImageUrl, mImageView, defaultDrawable, item.mIconFile, l);
		if (hasGetIcon) {
			GetImageFileTask task = new GetImageFileTask(getContext(), item);
			task.start();
		}
	}
}
