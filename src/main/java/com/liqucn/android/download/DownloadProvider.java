package com.liqucn.android.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.download.Downloads;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the download rows behind Downloads.CONTENT_URI (all rows) and its row URIs. Every change
 * is announced with notifyChange on the changed URI, which also reaches observers of
 * CONTENT_URI. Deleting a row deletes its file and the package record that points at it.
 */
public class DownloadProvider extends ContentProvider {

    private static final int DOWNLOADS = 1;
    private static final int DOWNLOAD_ID = 2;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(Downloads.AUTHORITY, "my_downloads", DOWNLOADS);
        sMatcher.addURI(Downloads.AUTHORITY, "my_downloads/#", DOWNLOAD_ID);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getDatabase(getContext());
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case DOWNLOADS:
                return "vnd.android.cursor.dir/vnd.liqu.download";
            case DOWNLOAD_ID:
                return "vnd.android.cursor.item/vnd.liqu.download";
            default:
                return null;
        }
    }

    /** The row id joins the caller's selection as a parameter. */
    private static String where(Uri uri, String selection, String[] selectionArgs,
            List<String> argsOut) {
        int match = sMatcher.match(uri);
        if (match == -1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        StringBuilder where = new StringBuilder();
        if (match == DOWNLOAD_ID) {
            where.append("_id=?");
            argsOut.add(String.valueOf(ContentUris.parseId(uri)));
        }
        if (!TextUtils.isEmpty(selection)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append('(').append(selection).append(')');
        }
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                argsOut.add(arg);
            }
        }
        return where.length() == 0 ? null : where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        Cursor cursor = db().query(DatabaseHelper.TABLE_DOWNLOADS, projection, where,
                args.toArray(new String[args.size()]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sMatcher.match(uri) != DOWNLOADS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        row.put(Downloads.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        long id = db().insert(DatabaseHelper.TABLE_DOWNLOADS, null, row);
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        ContentValues row = new ContentValues(values);
        row.put(Downloads.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        int count = db().update(DatabaseHelper.TABLE_DOWNLOADS, row, where,
                args.toArray(new String[args.size()]));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[args.size()]);
        SQLiteDatabase db = db();
        // Files and package records of the rows go with them.
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOADS, new String[] {
                Downloads._ID, Downloads._DATA
        }, where, whereArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                String path = cursor.getString(1);
                if (!TextUtils.isEmpty(path)) {
                    new File(path).delete();
                }
            }
        } finally {
            cursor.close();
        }
        int count = db.delete(DatabaseHelper.TABLE_DOWNLOADS, where, whereArgs);
        for (Long id : ids) {
            Uri rowUri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
            db.delete(DatabaseHelper.TABLE_PACKAGE_INFOS, "download_uri=?", new String[] {
                    rowUri.toString()
            });
            getContext().getContentResolver().notifyChange(rowUri, null);
        }
        return count;
    }
}
