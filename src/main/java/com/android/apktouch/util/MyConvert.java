package com.android.apktouch.util;

import android.liqucn.util.codec.DensityUtil;

/**
 * Unit conversion by the screen's density.
 */
public class MyConvert {

    /** dp in px, rounded to the nearest pixel. */
    public static int dp2px(float dp) {
        return DensityUtil.dip2px(dp);
    }
}
