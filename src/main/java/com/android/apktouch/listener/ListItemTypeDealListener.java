package com.android.apktouch.listener;

import java.io.Serializable;

/**
 * Hands a list item back to its owner together with what should be done with it.
 */
public interface ListItemTypeDealListener {

    /**
     * @param item the item (an App in the update list)
     * @param type what to do with it
     * @param argumentType an extra argument of the action, may be empty
     */
    void DealItem(Serializable item, int type, String argumentType);
}
