package com.android.apktouch;

import android.os.Environment;

/**
 * Constants of the market client.
 */
public class MarketConstants {

    /** The client's own package. */
    public static final String PACKAGE_NAME = "com.android.apktouch";

    /** The client's folder on the external storage; downloads go to its "Download" child. */
    public static final String PATH_ROOT = Environment.getExternalStorageDirectory().getPath()
            + "/LiQuMarketTouch";
}
