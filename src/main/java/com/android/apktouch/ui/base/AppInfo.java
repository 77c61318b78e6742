package com.android.apktouch.ui.base;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the desk grids show it: package, label and icon.
 */
public class AppInfo {
	private final String mPackageName;
	private final String mAppName;
	private final Drawable mIcon;

	public AppInfo(String packageName, String appName, Drawable icon) {
		mPackageName = packageName;
		mAppName = appName;
		mIcon = icon;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getAppName() {
		return mAppName;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
