/*
 * Runs one download row to its end on a worker thread, using the row's status to agree with
 * whoever pauses or removes it. run takes a per-row lock, and runDownload moves the row from
 * pending to running and fixes its file. download then streams the HTTP body into that file,
 * resuming from the file's current length. Every database write goes through update, which
 * succeeds only while the row still has the status the worker expects, so a row paused or deleted
 * meanwhile quietly ends the worker.
 */
package com.liqucn.android.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.liqucn.util.LQLog;
import android.net.Uri;
import android.text.TextUtils;

import com.android.apktouch.MarketConstants;
import com.android.apktouch.Settings;
import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.download.Downloads;
import com.android.apktouch.receiver.LiquReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one row over HTTP into the folder that Settings' download_path chooses. A file that
 * already holds part of the download is continued with a Range request. Progress goes into
 * current_bytes (at most every PROGRESS_INTERVAL ms, each write notifies the row's URI); at the
 * end the row gets its final status and LiquReceiver gets DOWNLOAD_COMPLETED with the row's URI.
 */
public class DownloadThread implements Runnable {

    /**
     * Bytes per read from the response and per file write.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final long PROGRESS_INTERVAL = 500;
    /**
     * Both timeouts are in milliseconds: 20 s to connect and 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 30000;

    /** One lock per row, so a restarted row waits for its cancelled worker to let go of the file. */
    private static final ConcurrentHashMap<Long, Object> sLocks =
            new ConcurrentHashMap<Long, Object>();

    private final Context mContext;
    private final ContentResolver mResolver;
    private final long mId;
    private final Uri mRowUri;
    private final DownloadManager mManager;
    /**
     * cancel sets this from another thread and the worker polls it between blocks, hence volatile.
     */
    private volatile boolean mCancelled;

    public DownloadThread(Context context, long id, DownloadManager manager) {
        mContext = context;
        mResolver = context.getContentResolver();
        mId = id;
        mRowUri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        mManager = manager;
    }

    /** Stops the worker at its next block; the row's status is left to the caller. */
    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    private static Object lockFor(long id) {
        Object lock = new Object();
        // putIfAbsent makes every caller for one id share the first lock stored; a losing caller's
        // fresh object is dropped.
        Object old = sLocks.putIfAbsent(id, lock);
        return old != null ? old : lock;
    }

    @Override
    public void run() {
        try {
            // A restarted worker blocks here until the previous worker for the same row leaves,
            // and does nothing if it was cancelled while waiting.
            synchronized (lockFor(mId)) {
                if (!mCancelled) {
                    runDownload();
                }
            }
        } catch (Throwable t) {
            // Any failure, unchecked ones included, ends a still-running row with
            // STATUS_HTTP_DATA_ERROR; finish does nothing if the worker was cancelled.
            LQLog.logE("download " + mId + " failed: " + t, t);
            finish(Downloads.STATUS_HTTP_DATA_ERROR, -1);
        } finally {
            // The manager is told on every exit path, whether the download succeeded, failed or
            // was skipped.
            mManager.onTaskFinished(mId, this);
        }
    }

    private void runDownload() throws IOException {
        String url;
        String path;
        String packageName;
        String versionName;
        int type;
        long totalBytes;
        // Columns are read by index below, so their order matters: 0 url, 1 path, 2 status, 3
        // total, 4 package, 5 version, 6 type.
        Cursor cursor = mResolver.query(mRowUri, new String[] {
                Downloads.COLUMN_URI, Downloads._DATA, Downloads.COLUMN_STATUS,
                Downloads.COLUMN_TOTAL_BYTES, Downloads.COLUMN_PACKAGE_NAME,
                Downloads.COLUMN_VERSION_NAME, Downloads.COLUMN_DOWNLOAD_TYPE
        }, null, null, null);
        try {
            // Only a pending row is started; a missing row or one in any other state is left
            // alone.
            if (!cursor.moveToFirst() || cursor.getInt(2) != Downloads.STATUS_PENDING) {
                return;
            }
            url = cursor.getString(0);
            path = cursor.getString(1);
            totalBytes = cursor.getLong(3);
            packageName = cursor.getString(4);
            versionName = cursor.getString(5);
            type = cursor.getInt(6);
        } finally {
            cursor.close();
        }

        // An empty _data means no file was chosen yet; otherwise the earlier file is reused so its
        // bytes are resumed.
        File file = TextUtils.isEmpty(path) ? newFile(url, packageName, versionName, type)
                : new File(path);
        ContentValues running = new ContentValues();
        running.put(Downloads.COLUMN_STATUS, Downloads.STATUS_RUNNING);
        running.put(Downloads._DATA, file.getAbsolutePath());
        // The conditional update both claims the row and records the path, so a later run of the
        // same row finds and continues this file.
        if (!update(running, Downloads.STATUS_PENDING)) {
            return; // paused or removed meanwhile
        }
        File dir = file.getParentFile();
        // A folder that is missing and cannot be made ends the row with
        // STATUS_DEVICE_NOT_FOUND_ERROR.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LQLog.logW("download folder unusable: " + dir);
            finish(Downloads.STATUS_DEVICE_NOT_FOUND_ERROR, -1);
            return;
        }
        if (TextUtils.isEmpty(path)) {
            // Takes the name at once, so no other row picks it.
            file.createNewFile();
        }
        download(url, file, totalBytes);
    }

    private void download(String url, File file, long knownTotal) throws IOException {
        // The file's current length is the resume point: zero for a fresh file or one that does
        // not exist.
        long start = file.length();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setInstanceFollowRedirects(true);
        if (start > 0) {
            // Example: 1000 bytes on disk sends "bytes=1000-".
            conn.setRequestProperty("Range", "bytes=" + start + "-");
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            int code = conn.getResponseCode();
            long length = conn.getContentLength();
            boolean append;
            long total;
            // A 206 counts only when a range was asked for. Its Content-Length is the remainder,
            // so 1000 bytes on disk plus 4000 sent gives a total of 5000. An unknown length (-1)
            // leaves the total at -1.
            if (code == HttpURLConnection.HTTP_PARTIAL && start > 0) {
                append = true;
                total = length >= 0 ? start + length : -1;
            } else if (code == HttpURLConnection.HTTP_OK) {
                append = false;
                start = 0;
                total = length;
            } else if (code == 416 && start > 0 && start == knownTotal) {
                // The file was already complete.
                finish(Downloads.STATUS_SUCCESS, start);
                return;
            } else {
                LQLog.logW("download " + mId + " got HTTP " + code);
                // Codes from 400 to 599 are stored as the status itself; anything else, such as a
                // 206 answering a request without a range, becomes STATUS_UNHANDLED_HTTP_CODE.
                finish(code >= 400 && code < 600 ? code : Downloads.STATUS_UNHANDLED_HTTP_CODE, -1);
                return;
            }
            ContentValues values = new ContentValues();
            values.put(Downloads.COLUMN_TOTAL_BYTES, total);
            values.put(Downloads.COLUMN_CURRENT_BYTES, start);
            // Records the total and the starting point before any byte is read; a failed update
            // means the row was paused or removed.
            if (!update(values, Downloads.STATUS_RUNNING)) {
                return;
            }

            in = conn.getInputStream();
            // append is false after a 200, so FileOutputStream truncates the old partial bytes.
            out = new FileOutputStream(file, append);
            byte[] buffer = new byte[BUFFER_SIZE];
            long current = start;
            long lastUpdate = System.currentTimeMillis();
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked once per block, after the read and before the write, so a cancelled
                // worker adds no more bytes.
                if (mCancelled) {
                    return;
                }
                try {
                    out.write(buffer, 0, read);
                } catch (IOException e) {
                    // The message may be null, and String.valueOf then gives "null" instead of
                    // throwing. A full disk is recognised only by ENOSPC or "No space" in the
                    // message.
                    String message = String.valueOf(e.getMessage());
                    finish(message.contains("ENOSPC") || message.contains("No space")
                            ? Downloads.STATUS_INSUFFICIENT_SPACE_ERROR
                            : Downloads.STATUS_FILE_ERROR, -1);
                    return;
                }
                current += read;
                long now = System.currentTimeMillis();
                // Limits database writes, and the change notifications they cause, to one per 500
                // ms.
                if (now - lastUpdate >= PROGRESS_INTERVAL) {
                    lastUpdate = now;
                    ContentValues progress = new ContentValues();
                    progress.put(Downloads.COLUMN_CURRENT_BYTES, current);
                    if (!update(progress, Downloads.STATUS_RUNNING)) {
                        return; // paused or removed
                    }
                }
            }
            if (mCancelled) {
                return;
            }
            // Closed before the final status so the file is complete on disk when success is
            // broadcast; setting it to null keeps the finally block from closing it twice.
            out.close();
            out = null;
            // A short body with a known total is an error. current_bytes keeps what arrived, for
            // example 4800 of 5000, and so does the file, so the row's next run resumes from byte
            // 4800.
            if (total >= 0 && current != total) {
                LQLog.logW("download " + mId + " ended at " + current + " of " + total);
                ContentValues progress = new ContentValues();
                progress.put(Downloads.COLUMN_CURRENT_BYTES, current);
                update(progress, Downloads.STATUS_RUNNING);
                finish(Downloads.STATUS_HTTP_DATA_ERROR, -1);
            } else {
                // On success both current and total become the bytes written, which also fills in
                // a total the server never sent.
                finish(Downloads.STATUS_SUCCESS, current);
            }
        } finally {
            // Runs on every exit, the early returns included; closeQuietly skips a stream that is
            // null because it was never opened or was already closed.
            closeQuietly(in);
            closeQuietly(out);
            conn.disconnect();
        }
    }

    /**
     * Sets the final status of a running row and tells LiquReceiver. Nothing happens when the row
     * was paused or removed meanwhile.
     */
    private void finish(int status, long bytes) {
        // A cancelled worker leaves the status to whoever cancelled it.
        if (mCancelled) {
            return;
        }
        ContentValues values = new ContentValues();
        // -1 leaves the stored byte counts untouched.
        if (bytes >= 0) {
            values.put(Downloads.COLUMN_CURRENT_BYTES, bytes);
            values.put(Downloads.COLUMN_TOTAL_BYTES, bytes);
        }
        values.put(Downloads.COLUMN_STATUS, status);
        // Gated on STATUS_RUNNING, so a row already finished, paused or deleted gets no second
        // status and no broadcast.
        if (update(values, Downloads.STATUS_RUNNING)) {
            LQLog.logD("download " + mId + " ended with status " + status);
            Intent intent = new Intent(Downloads.ACTION_DOWNLOAD_COMPLETED, mRowUri);
            intent.setClass(mContext, LiquReceiver.class);
            mContext.sendBroadcast(intent);
        }
    }

    /** Writes the values while the row still has the expected status. */
    private boolean update(ContentValues values, int expectedStatus) {
        // The status=? selection turns the write into a compare-and-set on the row's status; the
        // result is true only if at least one row matched.
        return mResolver.update(mRowUri, values, "status=?", new String[] {
                String.valueOf(expectedStatus)
        }) > 0;
    }

    /**
     * A new file in the download folder: the package name and version (or the URL's file name),
     * ".patch" for patches; a taken name gets a number.
     */
    private File newFile(String url, String packageName, String versionName, int type) {
        // The phone setting uses the app's private files folder; any other value uses a Download
        // folder under MarketConstants.PATH_ROOT.
        File dir = Settings.VALUE_DOWNLOAD_PATH_PHONE.equals(
                Settings.getInstance(mContext).getDownloadPath()) ? mContext.getFilesDir()
                        : new File(MarketConstants.PATH_ROOT, "Download");
        String urlName = Uri.parse(url).getLastPathSegment();
        String urlExt = "";
        // lastIndexOf('.') > 0 keeps a name with only a leading dot, such as ".hidden", whole and
        // without an extension.
        if (urlName != null && urlName.lastIndexOf('.') > 0) {
            urlExt = urlName.substring(urlName.lastIndexOf('.'));
            urlName = urlName.substring(0, urlName.lastIndexOf('.'));
        }
        String base;
        if (!TextUtils.isEmpty(packageName)) {
            // Example: package "p", version "1.0" and a URL ending in "x.apk" give "p_1.0.apk".
            base = TextUtils.isEmpty(versionName) ? packageName : packageName + "_" + versionName;
        } else {
            base = TextUtils.isEmpty(urlName) ? "download" : urlName;
        }
        // Type 2 always ends in .patch; any other type takes the URL's extension, or .apk when the
        // URL has none.
        String ext = type == 2 ? ".patch" : (urlExt.length() > 0 ? urlExt : ".apk");
        File file = new File(dir, base + ext);
        // Counts up until the name is free: "p_1.0.apk", then "p_1.0-1.apk", "p_1.0-2.apk" and so
        // on.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "-" + i + ext);
        }
        return file;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
