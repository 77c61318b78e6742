package com.android.apktouch.download;

import android.net.Uri;

/**
 * The raw download rows behind {@link #CONTENT_URI} (served by
 * com.liqucn.android.download.DownloadProvider). Row URIs are
 * ContentUris.withAppendedId(CONTENT_URI, id). The status column holds raw, HTTP-like codes;
 * DownloadManager.CursorTranslator turns them into the DownloadManager.STATUS_* flags.
 */
public final class Downloads {

    public static final Uri CONTENT_URI =
            Uri.parse("content://com.android.apktouch.downloads/my_downloads");

    /** Sent explicitly to LiquReceiver with the row URI as data when a download ends. */
    public static final String ACTION_DOWNLOAD_COMPLETED = "liqu.intent.action.DOWNLOAD_COMPLETED";

    public static final String _ID = "_id";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_TITLE = "title";
    /** Holds the icon URL of the app. */
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_VERSION_NAME = "version_name";
    /** 0 apk, 1 data package, 2 patch, 3 other. */
    public static final String COLUMN_DOWNLOAD_TYPE = "download_type";
    /** Absolute path of the downloaded file. */
    public static final String _DATA = "_data";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CURRENT_BYTES = "current_bytes";
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
    public static final String COLUMN_VISIBILITY = "is_visible_in_downloads_ui";

    /** Waiting for a worker. */
    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED_BY_APP = 193;
    public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 198;
    public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 199;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_FILE_ERROR = 492;
    public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
    public static final int STATUS_HTTP_DATA_ERROR = 495;

    private Downloads() {
    }

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }
}
