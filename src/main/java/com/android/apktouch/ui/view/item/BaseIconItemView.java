/*
 * Base for rows that show an icon picked from three sources in order. The first is the in-memory
 * ImageCache entry for the url, the next is the given local file if it exists, and the last is a
 * load through ImageCache with a listener, falling back to the default drawable. setIcon's result
 * tells callers whether starting a GetImageFileTask is worthwhile. That thread finds the cached
 * file for an App icon or Banner image and stores it on the item, so later binds can use the file.
 */
package com.android.apktouch.ui.view.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.model.Banner;
import android.liqu.market.model.IItem;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.apktouch.Settings;
import com.android.apktouch.cache.ImageCache;

import java.io.File;

public class BaseIconItemView extends LinearLayout {

	public BaseIconItemView(Context context) {
		super(context);
	}

	public BaseIconItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public BaseIconItemView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

	}

	protected void setIcon(String url, ImageView icon, Drawable defaultDrawable, ImageCache.OnIconLoadCompleteListener l) {
		setIcon(url, icon, defaultDrawable, null, l);
	}

	/**
	 * 
	 * @param url
	 * @param icon
	 * @param defaultDrawable
	 * @param file
	 * @return true - 已取到图标但还没有本地文件, false - 其他情况
	 */
	protected boolean setIcon(String url, ImageView icon, Drawable defaultDrawable, File file,
			ImageCache.OnIconLoadCompleteListener l) {
		// Result traced by case: memory hit with no file -> true; memory hit with an existing file
		// -> false; miss with an existing file -> false; miss where ImageCache returns a drawable
		// -> true; miss with nothing -> default drawable and false.
		boolean iconWithoutFile = true;

		BitmapDrawable drawable = ImageCache.get(url);
		if (drawable == null) {
			if (file == null || !file.exists()) {
				Drawable bd = ImageCache.get(getContext().getApplicationContext(), url, l, true);
				if (bd != null) {
					icon.setImageDrawable(bd);
					iconWithoutFile = true;
				} else {
					icon.setImageDrawable(defaultDrawable);
					iconWithoutFile = false;
				}
			} else {
				// When the image setting is off, the file is not shown and the default drawable
				// appears instead.
				if (Settings.getInstance(getContext()).isShowImage()) {
					icon.setImageURI(Uri.fromFile(file));
				} else {
					icon.setImageDrawable(defaultDrawable);
				}
				iconWithoutFile = false;
			}
		} else {
			icon.setImageDrawable(drawable);
			iconWithoutFile = file == null || !file.exists();
		}
		return iconWithoutFile;
	}

	/**
	 * Does the file lookup on its own thread and writes the found file into the item, where
	 * setIcon reads it on a later bind.
	 */
	static class GetImageFileTask extends Thread {
		private Context mContext;
		private IItem mItem;

		GetImageFileTask(Context context, IItem item) {
			this.mContext = context;
			mItem = item;
		}

		@Override
		public void run() {
			if (mItem instanceof App) {
				App app = (App) mItem;
				File file = ImageCache.getImageFile(mContext, app.mIconUrl);
				if (file != null && file.exists()) {
					app.mIconFile = file;
				}
			} else if (mItem instanceof Banner) {
				Banner banner = (Banner) mItem;
				File file = ImageCache.getImageFile(mContext, banner.mImageUrl);
				if (file != null && file.exists()) {
					banner.mIconFile = file;
				}
			}
		}
	}
}
