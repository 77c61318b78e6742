package com.android.apktouch.provider;

/**
 * The state of a package in the market, kept in its PackageInfos record. A download moves
 * *_DOWNLOADING -> *_WAIT -> INSTALLING/UPDATING -> INSTALLED/UPDATED (see
 * PackageInfos.toNextState); a paused or failed download rests in *_DOWNLOADING_PAUSED.
 */
public enum PackageState {
    /** No record, or nothing known. */
    UNKNOW,
    UNINSTALLED,
    INSTALLED,
    UPDATED,
    INSTALL_DOWNLOADING,
    INSTALL_DOWNLOADING_PAUSED,
    INSTALL_WAIT,
    INSTALLING,
    UPDATE_DOWNLOADING,
    UPDATE_DOWNLOADING_PAUSED,
    UPDATE_WAIT,
    UPDATING,
    UNINSTALLING
}
