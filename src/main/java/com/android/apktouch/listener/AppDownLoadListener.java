package com.android.apktouch.listener;

import android.liqu.market.model.IItem;

/**
 * Told when a list item's download is started, so the list that holds the item can react
 * (the update list pins the item through its ListItemTypeDealListener).
 */
public interface AppDownLoadListener {

    /**
     * @param isStart true when the download starts
     * @param position the item's position in its list (or its type, as AppItemView names it)
     * @param item the item whose download started
     */
    void startDownLoad(boolean isStart, int position, IItem item);
}
