package com.android.apktouch.util;

import android.content.res.Resources;

/**
 * Unit conversion by the screen's density.
 */
public class MyConvert {

    /** dp in px, rounded to the nearest pixel. */
    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
