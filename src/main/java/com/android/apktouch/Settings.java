/*
 * Keeps the app's download, install and display options in memory for the whole process, backed by
 * the default SharedPreferences. The constructor calls sync(), which registers this object as a
 * change listener and then reads every key once. Getters only return the cached fields. Setters
 * only write and commit to the store and leave the fields alone, so a field picks up a new value
 * once onSharedPreferenceChanged runs for that key. The static instance keeps this listener
 * strongly reachable, which matters because SharedPreferences holds its listeners only weakly.
 */
package com.android.apktouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Equal to VALUE_DOWNLOAD_PATH_SDCARD, so a path that was never saved reads back as the sdcard
	 * choice.
	 */
	public static final String DEFAULT_DOWNLOAD_PATH = "sdcard";
	public static final String VALUE_DOWNLOAD_PATH_SDCARD = "sdcard";
	public static final String VALUE_DOWNLOAD_PATH_PHONE = "phone";

	/**
	 * The key strings are the names under which values are persisted. Changing one leaves the old
	 * saved value unread, and the option falls back to its default.
	 */
	private static final String KEY_DOWNLOAD_COMPLETE_PLAY_SOUND = "download_complete_play_sound";
	private static final String KEY_DOWNLOAD_COMPLETE_START_INSTALL = "download_complete_start_install";
	private static final String KEY_DOWNLOAD_IN_WIFI = "download_in_wifi";
	private static final String KEY_AUTO_UPDATE = "auto_update";
	private static final String KEY_INSTALL_COMPLETE_DELETE_APK = "install_complete_delete_apk";
	private static final String KEY_AUTO_INSTALL = "auto_install";
	private static final String KEY_DOWNLOAD_PATH = "download_path";
	/**
	 * The stored key is "install_auto", not a form of the constant's name, so search for this
	 * string when tracing saved data.
	 */
	private static final String KEY_ROOT_AUTO_INSTALL_UNINSTALL = "install_auto";
	private static final String KEY_DOWNLOAD_CONCURRENT_NUM = "concurrent_download_num";
	private static final String KEY_SHOW_IMAGE = "show_image";
	private static final String KEY_NIGHT_MODE = "night_mode";
	private static final String KEY_NIGHT_MODE_CHANGED = "night_mode_changed";
	private static final String KEY_SHORTCUT = "shortcut";
	private static final String KEY_NOTIFICATION_VERSION_UPDATE = "version_update_notify";
	private static final boolean DEFAULT_DOWNLOAD_COMPLETE_PLAY_SOUND = true;
	private static final boolean DEFAULT_DOWNLOAD_COMPLETE_START_INSTALL = true;
	private static final boolean DEFAULT_DOWNLOAD_IN_WIFI = true;
	private static final boolean DEFAULT_AUTO_UPDATE = false;
	private static final boolean DEFAULT_INSTALL_COMPLETE_DELETE_APK = true;
	private static final boolean DEFAULT_AUTO_INSTALL = false;
	private static final boolean DEFAULT_ROOT_AUTO_INSTALL_UNINSTALL = false;
	private static final boolean DEFAULT_SHOW_IMAGE = true;
	private static final boolean DEFAULT_NIGHT_MODE = false;
	private static final boolean DEFAULT_NIGHT_MODE_CHANGED = false;
	private static final boolean DEFAULT_SHORTCUT = true;
	private static final boolean DEFAULT_NOTIFICATION_VERSION_UPDATE = true;
	/**
	 * Used only when no value exists under KEY_DOWNLOAD_CONCURRENT_NUM. A value that was saved,
	 * even 0, is returned as it is.
	 */
	private static final int DEFAULT_DOWNLOAD_CONCURRENT_NUM = 3;
	
	/**
	 * Obtained from the application context given to the constructor, so every Settings call
	 * shares the app's default preference file.
	 */
	private final SharedPreferences mPreferences;
	/**
	 * volatile is required for the double-checked locking in getInstance. Without it, another
	 * thread could see a non-null reference before the constructor's writes are visible.
	 */
	private static volatile Settings sInstance = null;

	/**
	 * Cached copies of the stored options, written only by sync() and onSharedPreferenceChanged.
	 */
	private boolean mAutoUpdate;
	private boolean mInstallCompleteDeleteApk;
	private boolean mAutoInstall;
	private boolean mRootAutoInstallUninstall;
	private String mDownloadPath;
	private int mDownloadConcurrentNum;
	private boolean mShowImage;
	private boolean mNightMode;
	private boolean mNightModeChanged;
	private boolean mShortcut;
	private boolean mNotificationVersionUpdate;
	private boolean mDownloadInWifi;
	private boolean mDownloadCompletePlaySound;
	private boolean mDownloadCompleteStartInstall;
	
	/**
	 * The constructor both loads the fields and registers the listener through sync(), so an
	 * instance is complete and kept current from creation.
	 */
	private Settings(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sync();
	}

	/**
	 * The first check skips the lock once the instance exists; the second check stops two racing
	 * threads from each building one. The application context is stored instead of the caller's,
	 * so no Activity is retained by the singleton.
	 */
	public static Settings getInstance(Context context) {
		if (sInstance == null) {
			synchronized (Settings.class) {
				if (sInstance == null) {
					sInstance = new Settings(context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}
	

	/**
	 * Registers the listener before reading, so a change committed during the reads still triggers
	 * a refresh of that field.
	 */
	private void sync() {
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		mShowImage = mPreferences.getBoolean(KEY_SHOW_IMAGE, DEFAULT_SHOW_IMAGE);
		mDownloadPath = mPreferences.getString(KEY_DOWNLOAD_PATH, DEFAULT_DOWNLOAD_PATH);
		mDownloadCompletePlaySound = mPreferences.getBoolean(KEY_DOWNLOAD_COMPLETE_PLAY_SOUND, DEFAULT_DOWNLOAD_COMPLETE_PLAY_SOUND);
		mDownloadCompleteStartInstall = mPreferences.getBoolean(KEY_DOWNLOAD_COMPLETE_START_INSTALL, DEFAULT_DOWNLOAD_COMPLETE_START_INSTALL);
		mDownloadInWifi = mPreferences.getBoolean(KEY_DOWNLOAD_IN_WIFI, DEFAULT_DOWNLOAD_IN_WIFI);
		mAutoUpdate = mPreferences.getBoolean(KEY_AUTO_UPDATE, DEFAULT_AUTO_UPDATE);
		mInstallCompleteDeleteApk = mPreferences.getBoolean(KEY_INSTALL_COMPLETE_DELETE_APK, DEFAULT_INSTALL_COMPLETE_DELETE_APK);
		mAutoInstall = mPreferences.getBoolean(KEY_AUTO_INSTALL, DEFAULT_AUTO_INSTALL);
		mRootAutoInstallUninstall = mPreferences.getBoolean(KEY_ROOT_AUTO_INSTALL_UNINSTALL, DEFAULT_ROOT_AUTO_INSTALL_UNINSTALL);
		// If another writer stored this key as a different type, getInt throws ClassCastException
		// here and the constructor fails.
		mDownloadConcurrentNum = mPreferences.getInt(KEY_DOWNLOAD_CONCURRENT_NUM, DEFAULT_DOWNLOAD_CONCURRENT_NUM);
		mNightMode = mPreferences.getBoolean(KEY_NIGHT_MODE, DEFAULT_NIGHT_MODE);
		mNightModeChanged = mPreferences.getBoolean(KEY_NIGHT_MODE_CHANGED, DEFAULT_NIGHT_MODE_CHANGED);
		mShortcut = mPreferences.getBoolean(KEY_SHORTCUT, DEFAULT_SHORTCUT);
		mNotificationVersionUpdate = mPreferences.getBoolean(KEY_NOTIFICATION_VERSION_UPDATE, DEFAULT_NOTIFICATION_VERSION_UPDATE);
	}

	/**
	 * Matches the changed key against each known key and rereads only that option, ignoring keys
	 * it does not know. A removed key reads back its default. For example,
	 * setDownloadConcurrentNum(5) commits, this runs with "concurrent_download_num", and
	 * getDownloadConcurrentNum() then returns 5.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Calling equals on the constant means a null key matches nothing instead of throwing.
		if (KEY_DOWNLOAD_PATH.equals(key)) {
			mDownloadPath = mPreferences.getString(KEY_DOWNLOAD_PATH, DEFAULT_DOWNLOAD_PATH);
		} else if (KEY_DOWNLOAD_COMPLETE_PLAY_SOUND.equals(key)) {
			mDownloadCompletePlaySound = mPreferences.getBoolean(KEY_DOWNLOAD_COMPLETE_PLAY_SOUND,
					DEFAULT_DOWNLOAD_COMPLETE_PLAY_SOUND);
		} else if (KEY_DOWNLOAD_COMPLETE_START_INSTALL.equals(key)) {
			mDownloadCompleteStartInstall = mPreferences.getBoolean(
					KEY_DOWNLOAD_COMPLETE_START_INSTALL,
					DEFAULT_DOWNLOAD_COMPLETE_START_INSTALL);
		} else if (KEY_DOWNLOAD_IN_WIFI.equals(key)) {
			mDownloadInWifi = mPreferences.getBoolean(KEY_DOWNLOAD_IN_WIFI,
					DEFAULT_DOWNLOAD_IN_WIFI);
		} else if (KEY_AUTO_UPDATE.equals(key)) {
			mAutoUpdate = mPreferences.getBoolean(KEY_AUTO_UPDATE, DEFAULT_AUTO_UPDATE);
		} else if (KEY_INSTALL_COMPLETE_DELETE_APK.equals(key)) {
			mInstallCompleteDeleteApk = mPreferences.getBoolean(KEY_INSTALL_COMPLETE_DELETE_APK, DEFAULT_INSTALL_COMPLETE_DELETE_APK);
		} else if (KEY_ROOT_AUTO_INSTALL_UNINSTALL.equals(key)) {
			mRootAutoInstallUninstall = mPreferences.getBoolean(KEY_ROOT_AUTO_INSTALL_UNINSTALL, DEFAULT_ROOT_AUTO_INSTALL_UNINSTALL);
		} else if (KEY_DOWNLOAD_CONCURRENT_NUM.equals(key)) {
			mDownloadConcurrentNum = mPreferences.getInt(KEY_DOWNLOAD_CONCURRENT_NUM, DEFAULT_DOWNLOAD_CONCURRENT_NUM);
		} else if (KEY_SHOW_IMAGE.equals(key)) {
			mShowImage = mPreferences.getBoolean(KEY_SHOW_IMAGE, DEFAULT_SHOW_IMAGE);
		} else if (KEY_NIGHT_MODE.equals(key)) {
			mNightMode = mPreferences.getBoolean(KEY_NIGHT_MODE, DEFAULT_NIGHT_MODE);
		} else if (KEY_NIGHT_MODE_CHANGED.equals(key)) {
			mNightModeChanged = mPreferences.getBoolean(KEY_NIGHT_MODE_CHANGED, DEFAULT_NIGHT_MODE_CHANGED);
		} else if (KEY_SHORTCUT.equals(key)) {
			mShortcut = mPreferences.getBoolean(KEY_SHORTCUT, DEFAULT_SHORTCUT);
		} else if (KEY_NOTIFICATION_VERSION_UPDATE.equals(key)) {
			mNotificationVersionUpdate = mPreferences.getBoolean(KEY_NOTIFICATION_VERSION_UPDATE, DEFAULT_NOTIFICATION_VERSION_UPDATE);
		} else if (KEY_AUTO_INSTALL.equals(key)) {
			mAutoInstall = mPreferences.getBoolean(KEY_AUTO_INSTALL, DEFAULT_AUTO_INSTALL);
		}
	}

	
	public boolean isDownloadCompletePlaySound() {
		return mDownloadCompletePlaySound;
	}

	/**
	 * Each setter commits synchronously and returns without touching the cached field, which
	 * changes only through the listener.
	 */
	public void setDownloadCompletePlaySound(boolean completePlaySound) {
		mPreferences.edit()
				.putBoolean(KEY_DOWNLOAD_COMPLETE_PLAY_SOUND, completePlaySound)
				.commit();
	}
	
	public boolean isDownloadCompleteStartInstall() {
		return mDownloadCompleteStartInstall;
	}

	public void setDownloadCompleteStartInstall(boolean downloadCompleteStartInstall) {
		mPreferences.edit().putBoolean(KEY_DOWNLOAD_COMPLETE_START_INSTALL,
				downloadCompleteStartInstall).commit();
	}

	public boolean isDownloadInWifi() {
		return mDownloadInWifi;
	}

	public void setDownloadInWifi(boolean downloadInWifi) {
		mPreferences.edit().putBoolean(KEY_DOWNLOAD_IN_WIFI, downloadInWifi)
				.commit();
	}

	public boolean isAutoUpdate() {
		return mAutoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		mPreferences.edit().putBoolean(KEY_AUTO_UPDATE, autoUpdate).commit();
	}
	

	public boolean isInstallCompleteDeleteApk() {
		return mInstallCompleteDeleteApk;
	}

	public void setInstallCompleteDeleteApk(boolean deleteApk) {
		mPreferences.edit().putBoolean(KEY_INSTALL_COMPLETE_DELETE_APK, deleteApk).commit();
	}
	
	
	public boolean isAutoInstall() {
		return mAutoInstall;
	}

	public void setAutoInstall(boolean autoInstall) {
		mPreferences.edit().putBoolean(KEY_AUTO_INSTALL, autoInstall).commit();
	}
	
	public boolean isRootAutoInstallUninstall() {
		return mRootAutoInstallUninstall;
	}

	public void setRootAutoInstallUninstall(boolean rootInstallUninstall) {
		mPreferences.edit().putBoolean(KEY_ROOT_AUTO_INSTALL_UNINSTALL, rootInstallUninstall).commit();
	}
	
	public String getDownloadPath() {
		return mDownloadPath;
	}

	/**
	 * Nothing restricts the value to the VALUE_DOWNLOAD_PATH_ constants, so any string written
	 * here is later returned by getDownloadPath.
	 */
	public void setDownloadPath(String downloadPath) {
		mPreferences.edit().putString(KEY_DOWNLOAD_PATH, downloadPath).commit();
	}
	
	public int getDownloadConcurrentNum() {
		return mDownloadConcurrentNum;
	}
	
	/**
	 * No range check is made, so zero or negative counts are stored and returned unchanged.
	 */
	public void setDownloadConcurrentNum(int concurrentNum) {
		mPreferences.edit().putInt(KEY_DOWNLOAD_CONCURRENT_NUM, concurrentNum).commit();
	}
	
	public boolean isShowImage() {
		return mShowImage;
	}
	
	public void setShowImage(boolean show) {
		mPreferences.edit().putBoolean(KEY_SHOW_IMAGE, show).commit();
	}
	
	public boolean isNightMode() {
		return mNightMode;
	}
	
	public void setNightMode(boolean nightMode) {
		mPreferences.edit().putBoolean(KEY_NIGHT_MODE, nightMode).commit();
	}

	public boolean isNightModeChanged() {
		return mNightModeChanged;
	}
	
	/**
	 * Stored separately from night mode itself; setNightMode does not update this flag, so callers
	 * must set both.
	 */
	public void setNightModeChanged(boolean changed) {
		mPreferences.edit().putBoolean(KEY_NIGHT_MODE_CHANGED, changed).commit();
	}
	
	public boolean isShortcut() {
		return mShortcut;
	}
	
	public void setShortcut(boolean shortcut) {
		mPreferences.edit().putBoolean(KEY_SHORTCUT, shortcut).commit();
	}
	
	public boolean isNotificationVersionUpdate() {
		return mNotificationVersionUpdate;
	}
	
	public void setNotificationVersionUpdate(boolean notificationVersionUpdate) {
		mPreferences.edit().putBoolean(KEY_NOTIFICATION_VERSION_UPDATE, notificationVersionUpdate).commit();
	}
}
