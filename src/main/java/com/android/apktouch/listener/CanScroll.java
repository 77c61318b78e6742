package com.android.apktouch.listener;

/**
 * Told by a list whether its first item is at the top, so the parent can enable its
 * pull-to-refresh only then.
 */
public interface CanScroll {

    void setScroll(boolean canScroll);
}
