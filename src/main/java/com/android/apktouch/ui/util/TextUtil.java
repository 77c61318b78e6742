package com.android.apktouch.ui.util;

import android.liqucn.util.StringUtil;

/**
 * Text checks of the ui.util helpers; the same rules as StringUtil.
 */
public class TextUtil {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return StringUtil.isEmpty(s);
    }
}
