package com.android.apktouch.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.download.Downloads;

import java.io.File;

/**
 * What the market knows of one package: its state, the download row that brings it (a row URI of
 * Downloads.CONTENT_URI), the download type (0 apk, 1 data package, 2 patch, 3 other) and the
 * download times. Records live behind {@link #CONTENT_URI} (PackageInfoProvider); changes made
 * with the setters are written by commitChange.
 */
public class PackageInfos {

    public static final Uri CONTENT_URI =
            Uri.parse("content://com.android.apktouch.packageinfos/package_infos");

    private static final String COLUMN_PACKAGE_NAME = "package_name";
    private static final String COLUMN_APP_NAME = "app_name";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_DOWNLOAD_URI = "download_uri";
    private static final String COLUMN_DOWNLOAD_TYPE = "download_type";
    private static final String COLUMN_DOWNLOAD_START = "download_start";
    private static final String COLUMN_DOWNLOAD_END = "download_end";

    private static final String[] PROJECTION = new String[] {
            "_id", COLUMN_PACKAGE_NAME, COLUMN_APP_NAME, COLUMN_STATE, COLUMN_DOWNLOAD_URI,
            COLUMN_DOWNLOAD_TYPE, COLUMN_DOWNLOAD_START, COLUMN_DOWNLOAD_END
    };

    private long mId;
    private String mPackageName;
    private String mAppName;
    private PackageState mState;
    private Uri mDownloadUri;
    private int mDownloadType;
    private long mDownloadStart;
    private long mDownloadEnd;

    private PackageInfos() {
    }

    // ---------------------------------------------------------------- lookups

    /** The record of a package, or null. */
    public static PackageInfos getPackageInfo(ContentResolver resolver, String packageName) {
        if (packageName == null) {
            return null;
        }
        return first(resolver, CONTENT_URI, COLUMN_PACKAGE_NAME + "=?", new String[] {
                packageName
        });
    }

    /** The record behind a record URI (getUri()), or null. */
    public static PackageInfos getPackageInfo(ContentResolver resolver, Uri uri) {
        return first(resolver, uri, null, null);
    }

    /** The record whose download is the given download row, or null. */
    public static PackageInfos getPackageInfoByDownload(ContentResolver resolver, Uri downloadUri) {
        return first(resolver, CONTENT_URI, COLUMN_DOWNLOAD_URI + "=?", new String[] {
                downloadUri.toString()
        });
    }

    public static PackageInfos[] getPackageInfos(ContentResolver resolver, String selection,
            String[] selectionArgs) {
        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, selection, selectionArgs, null);
        try {
            PackageInfos[] result = new PackageInfos[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                result[i] = fromCursor(cursor);
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /** The state of a package, or null when it has no record. */
    public static PackageState getPackageState(Context context, String packageName) {
        PackageInfos pi = getPackageInfo(context.getContentResolver(), packageName);
        return pi == null ? null : pi.getState();
    }

    /**
     * Creates the record of a package (state UNKNOW); an existing record is returned as it is.
     */
    public static PackageInfos createNew(ContentResolver resolver, String packageName,
            String appName) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE_NAME, packageName);
        values.put(COLUMN_APP_NAME, appName);
        values.put(COLUMN_STATE, PackageState.UNKNOW.name());
        resolver.insert(CONTENT_URI, values);
        return getPackageInfo(resolver, packageName);
    }

    /** True while a download runs or rests paused. */
    public static boolean isStatusDownloading(PackageState state) {
        return state == PackageState.INSTALL_DOWNLOADING
                || state == PackageState.INSTALL_DOWNLOADING_PAUSED
                || state == PackageState.UPDATE_DOWNLOADING
                || state == PackageState.UPDATE_DOWNLOADING_PAUSED;
    }

    private static PackageInfos first(ContentResolver resolver, Uri uri, String selection,
            String[] selectionArgs) {
        Cursor cursor = resolver.query(uri, PROJECTION, selection, selectionArgs, null);
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static PackageInfos fromCursor(Cursor cursor) {
        PackageInfos pi = new PackageInfos();
        pi.mId = cursor.getLong(0);
        pi.mPackageName = cursor.getString(1);
        pi.mAppName = cursor.getString(2);
        pi.mState = PackageState.valueOf(cursor.getString(3));
        String downloadUri = cursor.getString(4);
        pi.mDownloadUri = TextUtils.isEmpty(downloadUri) ? null : Uri.parse(downloadUri);
        pi.mDownloadType = cursor.getInt(5);
        pi.mDownloadStart = cursor.getLong(6);
        pi.mDownloadEnd = cursor.getLong(7);
        return pi;
    }

    // ---------------------------------------------------------------- state

    public PackageState getState() {
        return mState;
    }

    public void setState(PackageState state) {
        mState = state;
    }

    /**
     * Moves on: *_DOWNLOADING to *_WAIT, *_WAIT to INSTALLING/UPDATING, those to
     * INSTALLED/UPDATED.
     *
     * @return the new state, or null when there is no next state (the state is kept)
     */
    public PackageState toNextState() {
        PackageState next;
        switch (mState) {
            case INSTALL_DOWNLOADING:
                next = PackageState.INSTALL_WAIT;
                mDownloadEnd = System.currentTimeMillis();
                break;
            case UPDATE_DOWNLOADING:
                next = PackageState.UPDATE_WAIT;
                mDownloadEnd = System.currentTimeMillis();
                break;
            case INSTALL_WAIT:
                next = PackageState.INSTALLING;
                break;
            case UPDATE_WAIT:
                next = PackageState.UPDATING;
                break;
            case INSTALLING:
                next = PackageState.INSTALLED;
                break;
            case UPDATING:
                next = PackageState.UPDATED;
                break;
            default:
                next = null;
                break;
        }
        if (next != null) {
            mState = next;
        }
        return next;
    }

    /**
     * After a failure: a failed download rests paused (so retry and cancel still reach its row), a
     * failed install waits again.
     *
     * @return the new state, or null when the state is kept
     */
    public PackageState toFailedState() {
        PackageState failed;
        switch (mState) {
            case INSTALL_DOWNLOADING:
                failed = PackageState.INSTALL_DOWNLOADING_PAUSED;
                break;
            case UPDATE_DOWNLOADING:
                failed = PackageState.UPDATE_DOWNLOADING_PAUSED;
                break;
            case INSTALLING:
                failed = PackageState.INSTALL_WAIT;
                break;
            case UPDATING:
                failed = PackageState.UPDATE_WAIT;
                break;
            default:
                failed = null;
                break;
        }
        if (failed != null) {
            mState = failed;
        }
        return failed;
    }

    /** Writes the record's changes back (a deleted record stays deleted). */
    public void commitChange(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_APP_NAME, mAppName);
        values.put(COLUMN_STATE, mState.name());
        values.put(COLUMN_DOWNLOAD_URI, mDownloadUri == null ? null : mDownloadUri.toString());
        values.put(COLUMN_DOWNLOAD_TYPE, mDownloadType);
        values.put(COLUMN_DOWNLOAD_START, mDownloadStart);
        values.put(COLUMN_DOWNLOAD_END, mDownloadEnd);
        resolver.update(getUri(), values, null, null);
    }

    /**
     * Links a new download to the record (used by DownloadManager.downloadFile); the start time is
     * now.
     */
    public void setDownload(Uri downloadUri, int downloadType) {
        mDownloadUri = downloadUri;
        mDownloadType = downloadType;
        mDownloadStart = System.currentTimeMillis();
        mDownloadEnd = 0;
    }

    // ---------------------------------------------------------------- fields

    public String getPackageName() {
        return mPackageName;
    }

    /** The record's own URI. */
    public Uri getUri() {
        return ContentUris.withAppendedId(CONTENT_URI, mId);
    }

    /** The download row of the package, or null. */
    public Uri getDownloadUri() {
        return mDownloadUri;
    }

    public int getDownloadType() {
        return mDownloadType;
    }

    /** Milliseconds from the download's start to its end (or to now while it runs). */
    public long getDownloadtime() {
        if (mDownloadStart <= 0) {
            return 0;
        }
        return (mDownloadEnd > 0 ? mDownloadEnd : System.currentTimeMillis()) - mDownloadStart;
    }

    /** The file of the download row (it may not exist yet), or null. */
    public File getDownloadedFile(ContentResolver resolver) {
        if (mDownloadUri == null) {
            return null;
        }
        Cursor cursor = resolver.query(mDownloadUri, new String[] {
                Downloads._DATA
        }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                String path = cursor.getString(0);
                return TextUtils.isEmpty(path) ? null : new File(path);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the record; with alsoDeleteDownload its download row and file go too.
     */
    public void deletePackageInfo(ContentResolver resolver, boolean alsoDeleteDownload) {
        if (alsoDeleteDownload && mDownloadUri != null) {
            resolver.delete(mDownloadUri, null, null);
        }
        resolver.delete(getUri(), null, null);
        mState = PackageState.UNKNOW;
    }

    /** The translated status (DownloadManager.STATUS_*) of the download row, or -1. */
    public int getDownloadState(Context context) {
        if (mDownloadUri == null) {
            return -1;
        }
        int raw = DownloadManager.getInstance(context).getRawStatus(
                ContentUris.parseId(mDownloadUri));
        return raw == -1 ? -1 : DownloadManager.translateStatus(raw);
    }

    // ---------------------------------------------------------------- download control

    private long downloadId() {
        return mDownloadUri == null ? -1 : ContentUris.parseId(mDownloadUri);
    }

    public void pauseDownload(Context context) {
        pauseDownload(context, downloadId());
    }

    public void resumeDownload(Context context) {
        resumeDownload(context, downloadId());
    }

    /** Stops the download, deletes its row and file, and drops the record. */
    public void deleteDownload(Context context) {
        long id = downloadId();
        if (id >= 0) {
            DownloadManager.getInstance(context).remove(id);
        }
        deletePackageInfo(context.getContentResolver(), false);
    }

    public void pauseDownload(Context context, long id) {
        if (id >= 0) {
            DownloadManager.getInstance(context).pauseDownload(id);
        }
        if (mState == PackageState.INSTALL_DOWNLOADING) {
            mState = PackageState.INSTALL_DOWNLOADING_PAUSED;
        } else if (mState == PackageState.UPDATE_DOWNLOADING) {
            mState = PackageState.UPDATE_DOWNLOADING_PAUSED;
        }
        commitChange(context.getContentResolver());
    }

    public void resumeDownload(Context context, long id) {
        if (id >= 0) {
            DownloadManager.getInstance(context).resumeDownload(id);
        }
        toDownloading(context);
    }

    /**
     * Downloads the file again from the start.
     *
     * @throws IllegalArgumentException when the download row is gone
     */
    public void restartDownload(Context context, long id) {
        DownloadManager.getInstance(context).restartDownload(id);
        toDownloading(context);
    }

    private void toDownloading(Context context) {
        if (mState == PackageState.INSTALL_DOWNLOADING_PAUSED) {
            mState = PackageState.INSTALL_DOWNLOADING;
        } else if (mState == PackageState.UPDATE_DOWNLOADING_PAUSED) {
            mState = PackageState.UPDATE_DOWNLOADING;
        }
        commitChange(context.getContentResolver());
    }
}
