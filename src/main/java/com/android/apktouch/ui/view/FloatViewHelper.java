/*
 * Holds a lazily created singleton, a shared isMove flag and a helper that reads the platform API
 * level. Each getInstance call replaces the stored activity. A Build.VERSION.SDK string that does
 * not parse gives 0.
 */
package com.android.apktouch.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;

@SuppressLint("NewApi")
public class FloatViewHelper {
	public static boolean isMove = false;

	private static FloatViewHelper helper;
	private static Activity activity;

	private FloatViewHelper() {
	}

	public static FloatViewHelper getInstance(Activity acy) {
		activity = acy;
		if (helper == null) {
			helper = new FloatViewHelper();
		}
		return helper;
	}

	public static int getAndroidOSVersion() {
		int osVersion;
		try {
			osVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			osVersion = 0;
		}
		return osVersion;
	}
}
