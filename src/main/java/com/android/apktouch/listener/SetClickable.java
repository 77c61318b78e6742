package com.android.apktouch.listener;

/**
 * Lets a background job switch a button of its caller on or off again.
 */
public interface SetClickable {

    void setClick(boolean clickable);
}
