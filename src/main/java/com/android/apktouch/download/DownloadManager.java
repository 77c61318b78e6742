/*
 * Manages downloads stored as rows of Downloads.CONTENT_URI, with a fixed-size thread pool running
 * one DownloadThread per active row id. downloadFile inserts a pending row, updates the package's
 * PackageInfos record and hands the id to enqueue; pause, resume, restart and remove change the
 * row's raw status through the ContentResolver and then cancel or enqueue the worker. mTasks maps
 * row id to its current worker and is changed only under the manager's lock (enqueue, cancel,
 * onTaskFinished). query wraps the raw rows in a CursorTranslator that reports the STATUS_* flags
 * and reasons instead of raw status codes.
 */
package com.android.apktouch.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.text.TextUtils;

import com.android.apktouch.Settings;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.provider.PackageState;
import com.liqucn.android.download.DownloadThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The market's download manager: queues downloads as rows of Downloads.CONTENT_URI, runs them on
 * at most concurrent_download_num worker threads (DownloadThread), and pauses, resumes, restarts
 * and removes them. Queries come back as a CursorTranslator with the translated STATUS_* flags.
 */
public class DownloadManager {

    /** Translated status flags (the "status" column of a CursorTranslator). */
    public static final int STATUS_PENDING = 1;
    /**
     * The flags are distinct powers of two so Query.setFilterByStatus can take several or-ed
     * together, e.g. STATUS_PENDING | STATUS_PAUSED = 5.
     */
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    /** The reason (the "reason" column) of a row that failed for want of space. */
    private static final int ERROR_INSUFFICIENT_SPACE = 1006;

    /** The raw columns a CursorTranslator reads. */
    private static final String[] RAW_COLUMNS = new String[] {
            Downloads._ID, Downloads.COLUMN_TITLE, Downloads.COLUMN_DESCRIPTION,
            Downloads.COLUMN_URI, Downloads._DATA, Downloads.COLUMN_STATUS,
            Downloads.COLUMN_CURRENT_BYTES, Downloads.COLUMN_TOTAL_BYTES,
            Downloads.COLUMN_PACKAGE_NAME, Downloads.COLUMN_VERSION_NAME,
            Downloads.COLUMN_DOWNLOAD_TYPE
    };

    /**
     * One instance per application context; getInstance replaces it when the application object
     * changes.
     */
    private static DownloadManager sInstance;

    private final Context mContext;
    private final ContentResolver mResolver;
    private final ThreadPoolExecutor mExecutor;
    /**
     * Row id to its live worker. A ConcurrentHashMap so reads outside the lock see a consistent
     * map; all changes run in synchronized methods.
     */
    private final Map<Long, DownloadThread> mTasks = new ConcurrentHashMap<Long, DownloadThread>();

    /**
     * A new instance re-queues rows left pending or running, and this happens under the class
     * lock, so it runs once per instance.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new DownloadManager(app);
            sInstance.requeueInterrupted();
        }
        return sInstance;
    }

    private DownloadManager(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
        // Core and maximum size are equal, and the queue is an unbounded LinkedBlockingQueue, so
        // the pool never grows past this count; extra downloads wait in the queue in submission
        // order.
        int threads = Settings.getInstance(context).getDownloadConcurrentNum();
        final AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // Numbered names (liqu-download-1, -2, ...) tell workers apart; daemon
                        // threads do not keep the process alive.
                        Thread thread = new Thread(r, "liqu-download-" + count.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Core threads may also end after 30 idle seconds, so a manager with nothing to download
        // holds no threads.
        executor.allowCoreThreadTimeOut(true);
        mExecutor = executor;
    }

    /**
     * Runs at most this many downloads at once from now on (the simultaneous downloads setting):
     * running ones finish, the queued ones wait for a free worker.
     */
    public void setConcurrentNum(int threads) {
        // ThreadPoolExecutor rejects a core size above the maximum, so when growing (say 3 to 5)
        // the maximum is raised first; when shrinking (5 to 2) the core drops first and the
        // maximum follows.
        if (threads > mExecutor.getMaximumPoolSize()) {
            mExecutor.setMaximumPoolSize(threads);
        }
        mExecutor.setCorePoolSize(threads);
        mExecutor.setMaximumPoolSize(threads);
    }

    private static Uri rowUri(long id) {
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
    }

    /**
     * Rows left pending or running by an ended process are queued again.
     */
    private void requeueInterrupted() {
        // Ids are gathered first and the cursor closed before any update or enqueue runs.
        Cursor cursor = mResolver.query(Downloads.CONTENT_URI, new String[] {
                Downloads._ID
        }, "status=? OR status=?", new String[] {
                String.valueOf(Downloads.STATUS_PENDING), String.valueOf(Downloads.STATUS_RUNNING)
        }, null);
        List<Long> ids = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        for (long id : ids) {
            ContentValues values = new ContentValues();
            // A worker from the ended process no longer exists, so running rows are marked pending
            // again before a new worker is queued.
            values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
            mResolver.update(rowUri(id), values, null, null);
            enqueue(id);
        }
    }

    /**
     * Synchronized with cancel and onTaskFinished so that check-then-put on mTasks cannot
     * interleave. A live, uncancelled worker for the id means the call does nothing, so one row
     * never gets two workers; a cancelled one is replaced.
     */
    private synchronized void enqueue(long id) {
        DownloadThread running = mTasks.get(id);
        if (running != null && !running.isCancelled()) {
            return;
        }
        DownloadThread task = new DownloadThread(mContext, id, this);
        mTasks.put(id, task);
        mExecutor.execute(task);
    }

    private synchronized void cancel(long id) {
        // Removing before cancelling lets an enqueue for the same id start a fresh worker straight
        // away.
        DownloadThread task = mTasks.remove(id);
        if (task != null) {
            task.cancel();
        }
    }

    /** Called by a worker when it ends. */
    public synchronized void onTaskFinished(long id, DownloadThread task) {
        // Compared by identity so a worker that was cancelled and replaced does not remove its
        // successor. Example: pause cancels worker A, resume enqueues B; when A ends it passes A,
        // mTasks holds B, and B stays.
        if (mTasks.get(id) == task) {
            mTasks.remove(id);
        }
    }

    /**
     * Queues a download. A package name also gets its PackageInfos record set to
     * INSTALL_DOWNLOADING (or UPDATE_DOWNLOADING when installed) with this row's URI, type and
     * start time; an earlier unfinished download of that package is removed.
     *
     * @param downloadType 0 apk, 1 data package, 2 patch, 3 other
     * @return the row id, or -1 when nothing was queued
     */
    public long downloadFile(int downloadType, String url, String title, String packageName,
            String iconUrl, String versionName) {
        // An empty or null URL inserts no row.
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_URI, url);
        values.put(Downloads.COLUMN_TITLE, title);
        values.put(Downloads.COLUMN_DESCRIPTION, iconUrl);
        values.put(Downloads.COLUMN_PACKAGE_NAME, packageName);
        values.put(Downloads.COLUMN_VERSION_NAME, versionName);
        values.put(Downloads.COLUMN_DOWNLOAD_TYPE, downloadType);
        values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
        // The row id is the last segment of the URI the provider returns.
        Uri uri = mResolver.insert(Downloads.CONTENT_URI, values);
        long id = ContentUris.parseId(uri);
        if (StringUtil.isNotEmpty(packageName)) {
            PackageInfos pi = PackageInfos.getPackageInfo(mResolver, packageName);
            if (pi == null) {
                pi = PackageInfos.createNew(mResolver, packageName, title);
            }
            // Read before setDownload replaces it, so the package's previous download can still be
            // found afterwards.
            Uri oldUri = pi.getDownloadUri();
            pi.setDownload(uri, downloadType);
            pi.setState(isInstalled(packageName) ? PackageState.UPDATE_DOWNLOADING
                    : PackageState.INSTALL_DOWNLOADING);
            pi.commitChange(mResolver);
            // Only a previous download that has not succeeded is removed; a finished one keeps its
            // row and file.
            if (oldUri != null) {
                removeIfUnfinished(ContentUris.parseId(oldUri));
            }
        }
        // The row exists and the package record is committed before the worker is queued.
        enqueue(id);
        LQLog.logD("download queued " + id + ": " + url);
        return id;
    }

    private boolean isInstalled(String packageName) {
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void removeIfUnfinished(long id) {
        // -1 means the row is already gone, so nothing is removed.
        int status = getRawStatus(id);
        if (status != -1 && !Downloads.isStatusSuccess(status)) {
            remove(id);
        }
    }

    /** The raw status of a row, or -1 when there is no such row. */
    public int getRawStatus(long id) {
        Cursor cursor = mResolver.query(rowUri(id), new String[] {
                Downloads.COLUMN_STATUS
        }, null, null, null);
        try {
            // No matching row leaves the cursor empty, so moveToFirst is false and -1 is returned.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Fills in the title, icon and package of a download started from a bare URL.
     */
    public void updateDownloadInfo(long id, String title, String iconUrl, String packageName) {
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_TITLE, title);
        values.put(Downloads.COLUMN_DESCRIPTION, iconUrl);
        values.put(Downloads.COLUMN_PACKAGE_NAME, packageName);
        mResolver.update(rowUri(id), values, null, null);
    }

    /**
     * Runs the query; the cursor is a CursorTranslator whose notification URI is
     * Downloads.CONTENT_URI. A null projection gives all of its columns.
     */
    public Cursor query(Query query, String[] projection) {
        // The projection only chooses which translated columns are exposed; the raw query always
        // reads RAW_COLUMNS.
        String[] columns = projection == null ? CursorTranslator.COLUMNS : projection;
        List<String> args = new ArrayList<String>();
        // buildSelection appends to args in the same order it writes the ? placeholders, so the
        // two stay aligned; a null selection returns every row.
        String selection = query.buildSelection(args);
        Cursor raw = mResolver.query(Downloads.CONTENT_URI, RAW_COLUMNS, selection,
                args.toArray(new String[args.size()]), Downloads._ID + " DESC");
        return new CursorTranslator(raw, columns);
    }

    /** Pauses a pending or running download. */
    public void pauseDownload(long id) {
        ContentValues values = new ContentValues();
        // The where clause limits the change to pending or running rows, so a finished or failed
        // row keeps its status; the worker for the id is cancelled either way.
        values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PAUSED_BY_APP);
        mResolver.update(rowUri(id), values, "status=? OR status=?", new String[] {
                String.valueOf(Downloads.STATUS_PENDING), String.valueOf(Downloads.STATUS_RUNNING)
        });
        cancel(id);
    }

    /** Continues a paused or failed download where its file stops. */
    public void resumeDownload(long id) {
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
        // Rows that are pending, running or at STATUS_SUCCESS are left alone. Example: a paused
        // row matches, count is 1 and a worker is queued; a running row gives 0 and nothing more
        // happens.
        int count = mResolver.update(rowUri(id), values,
                "status<>? AND status<>? AND status<>?", new String[] {
                        String.valueOf(Downloads.STATUS_PENDING),
                        String.valueOf(Downloads.STATUS_RUNNING),
                        String.valueOf(Downloads.STATUS_SUCCESS)
                });
        if (count > 0) {
            enqueue(id);
        }
    }

    /**
     * Downloads the file again from its start.
     *
     * @throws IllegalArgumentException when there is no such download
     */
    public void restartDownload(long id) {
        // The worker is cancelled before its file is deleted and the counters reset.
        cancel(id);
        Cursor cursor = mResolver.query(rowUri(id), new String[] {
                Downloads._DATA
        }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                // Thrown while the cursor is still open; the finally block closes it.
                throw new IllegalArgumentException("no download " + id);
            }
            String path = cursor.getString(0);
            if (!TextUtils.isEmpty(path)) {
                new File(path).delete();
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
        values.put(Downloads.COLUMN_CURRENT_BYTES, 0);
        // -1 marks the size as unknown, the same as the table's default.
        values.put(Downloads.COLUMN_TOTAL_BYTES, -1);
        mResolver.update(rowUri(id), values, null, null);
        enqueue(id);
    }

    /**
     * Stops and deletes downloads with their files (and the package records pointing at them).
     *
     * @return the number of rows deleted
     */
    public int remove(long... ids) {
        int count = 0;
        for (long id : ids) {
            cancel(id);
            // Cancelled before deletion; ids with no row add 0, and an empty call returns 0.
            count += mResolver.delete(rowUri(id), null, null);
        }
        return count;
    }

    // ---------------------------------------------------------------- translated status

    public static boolean isDownloadRunning(int status) {
        return status == STATUS_RUNNING;
    }

    public static boolean isDownloadQueue(int status) {
        return status == STATUS_PENDING;
    }

    public static boolean isDownloadPause(int status) {
        return status == STATUS_PAUSED;
    }

    public static boolean isDownloadError(int status) {
        return status == STATUS_FAILED;
    }

    /** Raw status to STATUS_* flag. */
    public static int translateStatus(int rawStatus) {
        // Only pending, running and paused-by-app have their own flags; any other raw code is
        // successful when Downloads.isStatusSuccess says so, else failed.
        switch (rawStatus) {
            case Downloads.STATUS_PENDING:
                return STATUS_PENDING;
            case Downloads.STATUS_RUNNING:
                return STATUS_RUNNING;
            case Downloads.STATUS_PAUSED_BY_APP:
                return STATUS_PAUSED;
            default:
                return Downloads.isStatusSuccess(rawStatus) ? STATUS_SUCCESSFUL : STATUS_FAILED;
        }
    }

    /** Raw status to the reason of a row: ERROR_INSUFFICIENT_SPACE or 0 (the screens tell no other). */
    private static int translateReason(int rawStatus) {
        // Only the insufficient-space status produces a reason; every other status, including
        // other failures, gives 0.
        return rawStatus == Downloads.STATUS_INSUFFICIENT_SPACE_ERROR ? ERROR_INSUFFICIENT_SPACE : 0;
    }

    /**
     * Which downloads query() returns.
     */
    public static class Query {
        /**
         * 0 means no status filter at all.
         */
        private int mStatusFlags = 0;
        private boolean mOnlyIncludeVisibleInDownloadsUi = false;

        /** @param flags STATUS_* flags or-ed together */
        public Query setFilterByStatus(int flags) {
            mStatusFlags = flags;
            return this;
        }

        public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
            mOnlyIncludeVisibleInDownloadsUi = value;
            return this;
        }

        String buildSelection(List<String> args) {
            List<String> parts = new ArrayList<String>();
            // Each set flag adds one OR term with its arguments. Example: flags 5 give "(status=?
            // OR status=?)" with the pending and paused-by-app codes as arguments.
            if (mStatusFlags != 0) {
                List<String> status = new ArrayList<String>();
                if ((mStatusFlags & STATUS_PENDING) != 0) {
                    status.add("status=?");
                    args.add(String.valueOf(Downloads.STATUS_PENDING));
                }
                if ((mStatusFlags & STATUS_RUNNING) != 0) {
                    status.add("status=?");
                    args.add(String.valueOf(Downloads.STATUS_RUNNING));
                }
                if ((mStatusFlags & STATUS_PAUSED) != 0) {
                    status.add("status=?");
                    args.add(String.valueOf(Downloads.STATUS_PAUSED_BY_APP));
                }
                if ((mStatusFlags & STATUS_SUCCESSFUL) != 0) {
                    // Raw codes 200 to 299 count as successful.
                    status.add("(status>=? AND status<?)");
                    args.add("200");
                    args.add("300");
                }
                if ((mStatusFlags & STATUS_FAILED) != 0) {
                    // Failures are raw codes 400 to 599 plus the two device error codes.
                    status.add("(status>=? AND status<?) OR status=? OR status=?");
                    args.add("400");
                    args.add("600");
                    args.add(String.valueOf(Downloads.STATUS_INSUFFICIENT_SPACE_ERROR));
                    args.add(String.valueOf(Downloads.STATUS_DEVICE_NOT_FOUND_ERROR));
                }
                // The terms are wrapped in parentheses so the visibility condition joined by AND
                // applies to all of them.
                parts.add("(" + TextUtils.join(" OR ", status) + ")");
            }
            if (mOnlyIncludeVisibleInDownloadsUi) {
                parts.add(Downloads.COLUMN_VISIBILITY + "<>?");
                // Any value other than 0 counts as visible.
                args.add("0");
            }
            return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
        }
    }

    /**
     * A download cursor with the translated columns: "status" holds the STATUS_* flag, "reason"
     * the reason of a failed row, "total_size" the total bytes; the other columns are the raw
     * ones. Requery and content observers go to the raw cursor.
     */
    public static class CursorTranslator extends CursorWrapper {

        /**
         * The column set, in order, that a null projection exposes; total_size, status and reason
         * are not raw columns and are computed.
         */
        static final String[] COLUMNS = new String[] {
                "_id", "title", "description", "uri", "_data", "status", "reason",
                "current_bytes", "total_size", "total_bytes", "package_name", "version_name",
                "download_type"
        };

        private final String[] mColumns;

        CursorTranslator(Cursor raw, String[] columns) {
            super(raw);
            mColumns = columns;
        }

        /**
         * Maps an exposed column to the raw cursor by name each time; total_size reads the raw
         * total bytes. A name the raw cursor lacks makes getColumnIndexOrThrow throw
         * IllegalArgumentException.
         */
        private int rawIndex(int columnIndex) {
            String name = mColumns[columnIndex];
            if ("total_size".equals(name)) {
                name = Downloads.COLUMN_TOTAL_BYTES;
            }
            return getWrappedCursor().getColumnIndexOrThrow(name);
        }

        private boolean isTranslated(int columnIndex) {
            String name = mColumns[columnIndex];
            return "status".equals(name) || "reason".equals(name);
        }

        @Override
        public int getColumnCount() {
            return mColumns.length;
        }

        @Override
        public String[] getColumnNames() {
            // A clone, so a caller changing the returned array does not change this cursor's
            // columns.
            return mColumns.clone();
        }

        @Override
        public String getColumnName(int columnIndex) {
            return mColumns[columnIndex];
        }

        @Override
        public int getColumnIndex(String columnName) {
            // Linear search over the exposed columns, giving -1 for a name not in the projection.
            for (int i = 0; i < mColumns.length; i++) {
                if (mColumns[i].equals(columnName)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            int index = getColumnIndex(columnName);
            if (index == -1) {
                throw new IllegalArgumentException("No such column: " + columnName);
            }
            return index;
        }

        @Override
        public long getLong(int columnIndex) {
            // Status and reason are both derived from the raw status column of the current row,
            // whichever index was asked for.
            if (isTranslated(columnIndex)) {
                int raw = getWrappedCursor().getInt(
                        getWrappedCursor().getColumnIndexOrThrow(Downloads.COLUMN_STATUS));
                return "status".equals(mColumns[columnIndex]) ? translateStatus(raw)
                        : translateReason(raw);
            }
            return getWrappedCursor().getLong(rawIndex(columnIndex));
        }

        @Override
        public int getInt(int columnIndex) {
            // The other number getters narrow or widen getLong, so translated columns read the
            // same through every type.
            return (int) getLong(columnIndex);
        }

        @Override
        public short getShort(int columnIndex) {
            return (short) getLong(columnIndex);
        }

        @Override
        public float getFloat(int columnIndex) {
            return isTranslated(columnIndex) ? getLong(columnIndex)
                    : getWrappedCursor().getFloat(rawIndex(columnIndex));
        }

        @Override
        public double getDouble(int columnIndex) {
            return isTranslated(columnIndex) ? getLong(columnIndex)
                    : getWrappedCursor().getDouble(rawIndex(columnIndex));
        }

        @Override
        public String getString(int columnIndex) {
            return isTranslated(columnIndex) ? String.valueOf(getLong(columnIndex))
                    : getWrappedCursor().getString(rawIndex(columnIndex));
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            // Blobs are read from the raw column; no translation applies.
            return getWrappedCursor().getBlob(rawIndex(columnIndex));
        }

        @Override
        public int getType(int columnIndex) {
            // Translated columns always report integer type, whatever the raw column holds.
            return isTranslated(columnIndex) ? Cursor.FIELD_TYPE_INTEGER
                    : getWrappedCursor().getType(rawIndex(columnIndex));
        }

        @Override
        public boolean isNull(int columnIndex) {
            // Translated columns are never null, since they are always computed.
            return !isTranslated(columnIndex) && getWrappedCursor().isNull(rawIndex(columnIndex));
        }
    }
}
