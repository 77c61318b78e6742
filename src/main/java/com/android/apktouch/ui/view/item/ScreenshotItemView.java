/*
 * Shows one screenshot loaded through the Universal Image Loader, with a loading indicator while
 * it loads. setData hands the URL and image view to ImageLoaderHelper.displayScreenImage and
 * registers this view as the ImageLoadingListener. The callbacks then drive the indicator: it is
 * shown when loading starts. Each of the three ending callbacks (complete, failed, cancelled)
 * hides it again.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.ui.view.LoadingView;
import com.android.apktouch.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ScreenshotItemView extends RelativeLayout implements  ImageLoadingListener {
	
	private ImageView mScreenshotImageView;
	private View mDefaultImageView;
	private LoadingView loadingView;
	
	public ScreenshotItemView(Context context) {
		super(context);
		
		initScreenshotItemView();
	}
	
	private void initScreenshotItemView() {
		LayoutInflater.from(getContext()).inflate(R.layout.screenshot_item, this);
		
		mScreenshotImageView = (ImageView) findViewById(R.id.screenshot_item_image);
		mDefaultImageView = findViewById(R.id.default_itme_image);
		loadingView = (LoadingView) findViewById(R.id.fullscreen_loading_root);
	}
	
	public void setData(String url, ImageCache.OnIconLoadCompleteListener iconListener, boolean runOverlay) {
		// Passing this as the listener ties the callbacks below to this view's own loading
		// indicator.
		ImageLoaderHelper.displayScreenImage(url,mScreenshotImageView,this,true);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// The indicator is hidden on failure too, so a failed load does not leave it spinning.
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		// Cancellation also hides the indicator, for example when the image view is given a new
		// load.
		loadingView.setVisibility(View.GONE);
	}
}
