package com.android.apktouch.ui.base;

/**
 * One row of the desk tables (commonapp_info, toolapp_info, app_usage_info): an app, its label,
 * how often and when it was last used.
 */
public class AppUsageDTO {
	public String mPackageName;
	public String mAppName;
	public int mUseCount;
	public long mLastTime;
}
