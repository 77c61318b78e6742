package com.android.apktouch.ui.base;

/**
 * One row of the desk tables (commonapp_info, toolapp_info, app_usage_info): an app and how often
 * it was used.
 */
public class AppUsageDTO {
	public String mPackageName;
	public int mUseCount;
}
