package com.android.apktouch.util;

import android.liqucn.util.HanziToPinyin;

/**
 * Pinyin of Chinese text, as HanziToPinyin makes it.
 */
public class PingYinUtil {

    /**
     * The text with its Chinese characters in pinyin and the other characters unchanged
     * (non-empty for non-empty text; null gives "").
     */
    public static String getPingYin(String text) {
        return HanziToPinyin.getInstance().convert2SortKey(text);
    }
}
