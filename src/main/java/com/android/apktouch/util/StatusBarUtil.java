package com.android.apktouch.util;

import android.app.Activity;
import android.liqucn.util.LQLog;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dark status bar icons (for a light status bar).
 */
public class StatusBarUtil {

    public static final int TYPE_MIUI = 1;
    public static final int TYPE_FLYME = 2;
    public static final int TYPE_ANDROID_M = 3;

    /**
     * Switches the activity's status bar to dark icons: type 1 through MIUI's window extra flag,
     * 2 through Flyme's window flag, 3 through the standard light-status-bar flag (Android 6+,
     * which newer MIUI and Flyme versions read as well, so it is also set for 1 and 2).
     *
     * @return type when the switch was made, 0 when not
     */
    public static int StatusBarLightMode(Activity activity, int type) {
        Window window = activity.getWindow();
        boolean done = false;
        if (type == TYPE_MIUI) {
            done = setMiuiDarkIcons(window);
        } else if (type == TYPE_FLYME) {
            done = setFlymeDarkIcons(window);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            done = true;
        }
        return done ? type : 0;
    }

    private static boolean setMiuiDarkIcons(Window window) {
        try {
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkFlag = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class,
                    int.class);
            setExtraFlags.invoke(window, darkFlag, darkFlag);
            return true;
        } catch (Throwable e) {
            LQLog.logD("StatusBarUtil: no MIUI flag: " + e);
            return false;
        }
    }

    private static boolean setFlymeDarkIcons(Window window) {
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            meizuFlags.setInt(lp, meizuFlags.getInt(lp) | darkFlag.getInt(null));
            window.setAttributes(lp);
            return true;
        } catch (Throwable e) {
            LQLog.logD("StatusBarUtil: no Flyme flag: " + e);
            return false;
        }
    }
}
