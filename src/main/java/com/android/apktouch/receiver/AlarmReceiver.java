package com.android.apktouch.receiver;

import android.annotation.SuppressLint;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.liqucn.util.LQLog;
import android.os.Build;

import com.android.apktouch.MarketConstants;
import com.android.apktouch.database.DataBaseHandler;

/**
 * Woken every 2 seconds by LatestAppService: when another app has come to the foreground since
 * the last call, its use is counted in app_usage_info (the desk's "recently used" tab reads it).
 * Needs the usage-access grant that LatestAppActivity asks for; without it nothing is recorded.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /** How far back the usage events are read. */
    private static final long WINDOW = 10 * 1000;

    private static String sLastPackage;

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = getForegroundPackage(context);
        if (packageName == null || packageName.equals(sLastPackage)) {
            return;
        }
        sLastPackage = packageName;
        if (MarketConstants.PACKAGE_NAME.equals(packageName)) {
            return;
        }
        LQLog.logD("app in use: " + packageName);
        new DataBaseHandler(context).recordAppUsage(packageName);
    }

    @SuppressLint("WrongConstant")
    private static String getForegroundPackage(Context context) {
        if (Build.VERSION.SDK_INT < 22) {
            return null;
        }
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService("usagestats");
        long now = System.currentTimeMillis();
        UsageEvents events = manager.queryEvents(now - WINDOW, now);
        String foreground = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.getPackageName();
            }
        }
        return foreground;
    }
}
