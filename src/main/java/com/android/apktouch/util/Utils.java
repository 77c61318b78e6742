package com.android.apktouch.util;

import android.content.Context;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.PreferenceManager;

import com.android.apktouch.MarketConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * App helpers: small flags kept in the app's PreferenceManager store, the client's downloaded
 * update files in MarketConstants.PATH_ROOT, the device memory and the language.
 */
public class Utils {

    private final Context mContext;

    private Utils(Context context) {
        mContext = context;
    }

    public static Utils getInstance(Context context) {
        return new Utils(context);
    }

    public void save(String key, boolean value) {
        PreferenceManager.getInstance(mContext).putSharedBoolean(key, value);
    }

    public void save(String key, int value) {
        PreferenceManager.getInstance(mContext).putSharedInt(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return PreferenceManager.getInstance(mContext).getSharedBoolean(key, defValue);
    }

    /** True when MarketConstants.PATH_ROOT holds a file of this name. */
    public boolean hasApkFile(String fileName) {
        return new File(MarketConstants.PATH_ROOT, fileName).isFile();
    }

    /** True when the file of this name in MarketConstants.PATH_ROOT reads as an APK. */
    public boolean isApkCanInstall(Context context, String fileName) {
        return ApkUtil.isApkFileAvailable(context,
                new File(MarketConstants.PATH_ROOT, fileName).getAbsolutePath());
    }

    /** The device's RAM in bytes. */
    public long getMemoryAll() {
        return readMemInfo("MemTotal:");
    }

    /** The RAM in bytes that is available to apps. */
    public long getMemoryAvailable() {
        return readMemInfo("MemAvailable:");
    }

    /** The language of the device, e.g. "en" or "zh". */
    public static String getLocalLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** A line of /proc/meminfo ("MemTotal:  8000000 kB") in bytes; 0 when it can't be read. */
    private static long readMemInfo(String key) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith(key)) {
                        return Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0])
                                * 1024L;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            LQLog.logW(e.toString());
        }
        return 0;
    }
}
