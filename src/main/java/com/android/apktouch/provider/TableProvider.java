/*
 * Exposes one SQLite table, named by the subclass constructor, through the ContentProvider calls.
 * A table URI reaches the database with the caller's selection unchanged, while a row URI gets an
 * "_id=?" condition bound to its last path segment. Query cursors watch the requested URI, so the
 * notifyChange calls made by insert, update and delete reach them.
 */
package com.android.apktouch.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.apktouch.database.DatabaseHelper;

/**
 * Serves one table of DatabaseHelper's database: its URI (all rows) and the row URIs below it.
 * Every change is announced with notifyChange on the changed URI.
 */
public abstract class TableProvider extends ContentProvider {

    /**
     * The table every operation reads and writes; fixed for the provider's lifetime.
     */
    private final String mTable;

    protected TableProvider(String table) {
        mTable = table;
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; each operation fetches the database through db().
        return true;
    }

    protected SQLiteDatabase db() {
        // Called by every operation, so no database handle is stored in the provider.
        return DatabaseHelper.getDatabase(getContext());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A row URI (.../table/id) adds its id to the caller's selection, as a parameter. */
    private static boolean isRow(Uri uri) {
        return uri.getPathSegments().size() > 1;
    }

    private static String where(Uri uri, String selection) {
        // concatenateWhere wraps both parts, so "state=?" becomes "(state=?) AND (_id=?)"; an
        // empty selection gives just "_id=?".
        return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        // The id goes last, matching the "_id=?" placeholder that where() adds at the end: args
        // {"3"} with .../42 become {"3","42"}.
        return isRow(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                uri.getLastPathSegment()
        }) : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = db().query(mTable, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets the cursor's observers hear the notifyChange calls below.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** A row that breaks a unique column is not inserted (null is returned). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With CONFLICT_IGNORE a rejected row yields -1 instead of an exception.
        long id = db().insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id < 0) {
            return null;
        }
        // The new row's URI is the given URI plus the id, so callers should insert on the table
        // URI.
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update(mTable, values, where(uri, selection), whereArgs(uri, selectionArgs));
        // Nothing changed means no notification, so observers do not requery for nothing.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(mTable, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
