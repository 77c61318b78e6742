package com.android.apktouch.listener;

/**
 * Told when the user switches the night mode.
 */
public interface ThemeChange {

    void isChange(boolean changed);
}
