package android.liqucn.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Facts about the device: screen, SDK, vendor system, battery and phone number.
 */
public class DeviceUtil {

    public static int getScreenWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    /** The screen as a rect from 0,0: right is the width and bottom the height in px. */
    public static Rect getScreenRect(Context context) {
        DisplayMetrics dm = getMetrics(context);
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    public static float getScreenDensity(Context context) {
        return getMetrics(context).density;
    }

    public static int getScreenDensityDpi(Context context) {
        return getMetrics(context).densityDpi;
    }

    /** The SDK level as text. */
    public static String getSDKVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static int getSDKVersionInt() {
        return Build.VERSION.SDK_INT;
    }

    /** True on Xiaomi's MIUI. */
    public static boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True on Meizu's Flyme (its name is in the build display id). */
    public static boolean isFlyme() {
        return StringUtil.contains(Build.DISPLAY, "Flyme");
    }

    /** The battery charge in percent; a device that reports no battery runs on mains: 100. */
    public static int getBattery(Context context) {
        Intent battery = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 100;
        }
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100
                / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    /** The line-1 phone number, or null when unknown or not permitted. */
    public static String getPhoneNumber(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getLine1Number();
        } catch (SecurityException e) {
            LQLog.logW("getPhoneNumber: " + e);
            return null;
        }
    }

    private static DisplayMetrics getMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
