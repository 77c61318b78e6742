package com.android.apktouch.util;

import android.app.Activity;
import android.liqucn.util.LQLog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Dark status bar icons (for a light status bar).
 */
public class StatusBarUtil {

    /**
     * Switches the activity's status bar to dark icons (Android 6+): type 1 also sets MIUI's
     * window extra flag, 2 Flyme's window flag; every type sets the standard light-status-bar
     * flag, which newer MIUI and Flyme read as well.
     */
    public static void StatusBarLightMode(Activity activity, int type) {
        Window window = activity.getWindow();
        try {
            if (type == 1) {
                int darkFlag = Class.forName("android.view.MiuiWindowManager$LayoutParams")
                        .getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
                window.getClass().getMethod("setExtraFlags", int.class, int.class)
                        .invoke(window, darkFlag, darkFlag);
            } else if (type == 2) {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                meizuFlags.setInt(lp, meizuFlags.getInt(lp) | darkFlag.getInt(null));
                window.setAttributes(lp);
            }
        } catch (Exception e) {
            LQLog.logD("StatusBarUtil: no vendor flag: " + e);
        }
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
