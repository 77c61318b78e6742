package com.android.apktouch;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.liqu.market.model.Patch;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.android.apktouch.business.DownloadCountBusiness;
import com.android.apktouch.manager.MyActivityManager;
import com.android.apktouch.receiver.LiquReceiver;
import com.android.apktouch.ui.util.Helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The market's application: the patches of the last update check, a small data map shared by
 * screens, the count of running downloads, and the app-wide registrations (activity tracking,
 * package events for LiquReceiver).
 */
public class MarketApplication extends Application {

    private static MarketApplication sInstance;

    private final Map<String, Patch> mPatchMap = new ConcurrentHashMap<String, Patch>();
    private final Map<String, Object> mDataMap = new HashMap<String, Object>();
    private DownloadCountBusiness mDownloadCountBusiness;

    public static MarketApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // The night mode stored by the Manager tab's switch holds from the start.
        AppCompatDelegate.setDefaultNightMode(Settings.getInstance(this).isNightMode()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        // MyActivityManager knows the current activity for installs and pop-ups.
        registerActivityLifecycleCallbacks(MyActivityManager.getInstance());
        // Since Android 8 a manifest receiver no longer gets these, so they are registered here.
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.content.Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(android.content.Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // Of its own subclass, so broadcasts sent to the manifest's LiquReceiver by name
        // (DOWNLOAD_COMPLETED, ASYNC_INSTALL...) are not handled twice where a host matches
        // registered receivers by class name.
        LiquReceiver packageReceiver = new LiquReceiver() {
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(packageReceiver, filter);
        }
        // The first push wake-up; PushReceiver arms each next one.
        Helper.schedulePostAlarm(this);
    }

    /** The patch of a package from the last update check, or null. */
    public Patch getPatch(String packageName) {
        return packageName == null ? null : mPatchMap.get(packageName);
    }

    /** Keeps the patches of an update check (a package's earlier patch is replaced). */
    public void putPatch(List<Patch> patches) {
        for (Patch patch : patches) {
            if (patch != null && patch.mPackageName != null) {
                mPatchMap.put(patch.mPackageName, patch);
            }
        }
    }

    public void putData(String key, Object value) {
        synchronized (mDataMap) {
            mDataMap.put(key, value);
        }
    }

    public Object getData(String key) {
        synchronized (mDataMap) {
            return mDataMap.get(key);
        }
    }

    public void removeData(String key) {
        synchronized (mDataMap) {
            mDataMap.remove(key);
        }
    }

    /**
     * The listener hears the number of unfinished downloads now and at every change. Call on the
     * main thread.
     */
    public void registerDownloadCountChangeListener(
            DownloadCountBusiness.OnDownloadCountChangeListener listener) {
        if (mDownloadCountBusiness == null) {
            mDownloadCountBusiness = new DownloadCountBusiness(this);
        }
        mDownloadCountBusiness.register(listener);
    }

    public void unregisterDownloadCountChangeListener(
            DownloadCountBusiness.OnDownloadCountChangeListener listener) {
        if (mDownloadCountBusiness != null) {
            mDownloadCountBusiness.unregister(listener);
        }
    }
}
