package com.android.apktouch.ui.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.model.Push;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.FileUtil;
import android.liqucn.util.NetworkUtil;
import android.liqucn.util.StringUtil;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.MarketConstants;
import com.android.apktouch.R;
import com.android.apktouch.Settings;
import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.receiver.LiquReceiver;
import com.android.apktouch.receiver.PushReceiver;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.activity.ScreenshotActivity;
import com.android.apktouch.ui.dialog.LoadingDialog;
import com.android.apktouch.ui.dialog.NetworkAlertDialog;
import com.android.apktouch.util.GlobalUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * App-wide helpers: the shared update lists, download start, broadcasts, notifications, alarms,
 * screen launches and text formatting.
 */
public final class Helper {

    /** Updates offered for installed apps; null until the first update list arrives. */
    public static List<IItem> updateList;
    /** Updates the user chose to ignore; null until the first update list arrives. */
    public static List<IItem> ignoreList;
    /** Ignored updates by package name. */
    public static Map<String, IgnoreUpdate> ignoreMap;
    /** The last update count broadcast to the home screen. */
    public static int updateNum = 0;

    private static final String ACTION_UPDATE_NUM_CHANGE = "liqu.intent.action.UPDATE_NUM_CHANGE";
    private static final String ACTION_INSTALL_APK_ERROR = "liqu.intent.action.install.apk.error";
    private static final String ACTION_PUSH = "liqu.intent.action.PUSH";
    private static final String ACTION_PUSH_WAKEUP = "liqu.intent.action.PUSH_WAKEUP";
    private static final String ACTION_UPDATE_NOTIFICATION_OPEN = "liqu.intent.action.UPDATE_NOTIFICATION_OPEN";

    private static final String CHANNEL_ID = "market";

    private Helper() {
    }

    /**
     * Told the queued download's id (negative when none was queued) and the asked type, or that
     * the network prompt was cancelled.
     */
    public interface OnDownloadFileListener {
        void onDownload(long downloadId, int type);

        default void onCancel(int type) {
        }
    }

    /**
     * Queues a download (type 0 apk, 1 data package, 2 patch, 3 ring). With the Wi-Fi only setting
     * on and a mobile connection, an activity context first asks whether to go on. The engine
     * learns the size from the server.
     */
    public static void downloadFile(final Context context, final int type, final String url,
            final String packageName, final String appName, final long size, final String iconUrl,
            final String versionName, final OnDownloadFileListener listener) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            // The download is still queued and starts when a network comes back.
            GlobalUtil.shortToast(context, R.string.toast_download_no_network);
        } else if (Settings.getInstance(context).isDownloadInWifi()
                && !NetworkUtil.isWifiNetworkAvailable(context)
                && isLiveActivity(context)) {
            NetworkAlertDialog dialog = new NetworkAlertDialog(context);
            dialog.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDownload(context, type, url, packageName, appName, iconUrl, versionName,
                            listener);
                }
            });
            dialog.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onCancel(type);
                    }
                }
            });
            dialog.show();
            return;
        }
        startDownload(context, type, url, packageName, appName, iconUrl, versionName, listener);
    }

    /**
     * Whether the context is, or wraps, an activity that is not finishing (a dialog needs one).
     */
    private static boolean isLiveActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return !((Activity) context).isFinishing();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }

    private static void startDownload(Context context, int type, String url, String packageName,
            String appName, String iconUrl, String versionName, OnDownloadFileListener listener) {
        long downloadId = DownloadManager.getInstance(context).downloadFile(type, url, appName,
                packageName, iconUrl, versionName);
        if (listener != null) {
            listener.onDownload(downloadId, type);
        }
    }

    /**
     * The patch the server offers for this package, or null.
     */
    public static Patch getPatch(Context context, String packageName) {
        return ((MarketApplication) context.getApplicationContext()).getPatch(packageName);
    }

    /**
     * The "apps_package" value of the update request: "packageName|versionCode" of every app the
     * user installed (not system apps, not this market), joined by ",".
     */
    public static String getUpdateParams(Context context) {
        if (context == null) {
            return "";
        }
        StringBuilder params = new StringBuilder();
        for (App app : ApkUtil.getInstalledAppList(context, false, false, false)) {
            if (MarketConstants.PACKAGE_NAME.equals(app.mPackageName)) {
                continue;
            }
            if (params.length() > 0) {
                params.append(',');
            }
            params.append(app.mPackageName).append('|').append(app.mVersionCode);
        }
        return params.toString();
    }

    /**
     * Tells the home screen the number of pending updates (its badge).
     */
    public static void sendUpdateNumChangeBroadcast(LocalBroadcastManager manager, int num) {
        Intent intent = new Intent(ACTION_UPDATE_NUM_CHANGE);
        intent.putExtra("num", num);
        manager.sendBroadcast(intent);
    }

    /**
     * Tells the home screen that the downloaded client update could not be installed.
     */
    public static void sendInstallApkError(LocalBroadcastManager manager) {
        manager.sendBroadcast(new Intent(ACTION_INSTALL_APK_ERROR));
    }

    public static void cancelUpdateNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(UIConstants.NI_UPDATE);
    }

    /**
     * Shows a push message. A tap hands the push to LiquReceiver.
     */
    public static void postPushNotification(Context context, Push push) {
        if (push == null || StringUtil.isEmpty(push.mMessage)) {
            return;
        }
        Intent intent = new Intent(ACTION_PUSH);
        intent.putExtra("data", push);
        postNotification(context, UIConstants.NI_PUSH, push.mId, intent, push.mMessage);
    }

    /**
     * Tells how many updates there are. A tap hands UPDATE_NOTIFICATION_OPEN to LiquReceiver.
     */
    public static void postUpdateNotification(Context context, int num) {
        postNotification(context, UIConstants.NI_UPDATE, 0,
                new Intent(ACTION_UPDATE_NOTIFICATION_OPEN),
                context.getString(R.string.notification_update_count, num));
    }

    /** Posts the text under the app's name; a tap sends the intent to LiquReceiver. */
    private static void postNotification(Context context, int id, int requestCode, Intent intent,
            String text) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        intent.setClass(context, LiquReceiver.class);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setTicker(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        nm.notify(id, builder.build());
    }

    /**
     * Wakes PushReceiver once, after the push interval.
     */
    public static void schedulePostAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_PUSH_WAKEUP);
        intent.setClass(context, PushReceiver.class);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + UIConstants.PUSH_INTERVAL_TIME,
                operation);
    }

    public static void startAppDetailActivity(Context context, long id, String name) {
        AppDetailActivity.launch(context, id, name);
    }

    public static void startAppDetailActivity(Context context, long id, String name,
            String versionCode, String versionName, String downloadUrl, String date,
            String sizeText) {
        AppDetailActivity.launch(context, id, name, versionCode, versionName, downloadUrl, date,
                sizeText);
    }

    public static void startScreenshotActivity(Context context, List<String> urls, int position,
            boolean isHorizontal) {
        Intent intent = new Intent(context, ScreenshotActivity.class);
        intent.putExtra(ScreenshotActivity.EXTRA_SCREENSHOT_LIST, new ArrayList<String>(urls));
        intent.putExtra(ScreenshotActivity.EXTRA_POSITION, position);
        intent.putExtra(ScreenshotActivity.EXTRA_IS_HORIZONTAL, isHorizontal);
        context.startActivity(intent);
    }

    public static LoadingDialog getLoadingDialog(Context context, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * The summed size of the apps in the list, as text.
     */
    public static String getTotalSizeFormatText(List<IItem> list) {
        long total = 0;
        for (IItem item : list) {
            total += ((App) item).mSize;
        }
        return FileUtil.formatFileSize(total);
    }

    /**
     * Date text of a time in milliseconds; the year is left out for the current year.
     */
    public static String formatDate(long millis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        boolean currentYear = date.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        return DateUtil.format(date.getTime(), currentYear ? UIConstants.DATE_FORMAT_CURRENT_YEAR
                : UIConstants.DATE_FORMAT_PREVIOUS_YEAR);
    }

    /**
     * Version text such as "V1.2.0"; an empty version gives "".
     */
    public static String formatVersion(String versionName) {
        if (StringUtil.isEmpty(versionName)) {
            return "";
        }
        if (versionName.startsWith("V") || versionName.startsWith("v")) {
            return versionName;
        }
        return "V" + versionName;
    }
}
