package com.android.apktouch.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.apktouch.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the PackageInfos records (PackageInfos.CONTENT_URI and its record URIs). One record per
 * package: inserting a package that has a record keeps the existing one.
 */
public class PackageInfoProvider extends ContentProvider {

    private static final int RECORDS = 1;
    private static final int RECORD_ID = 2;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(PackageInfos.AUTHORITY, "package_infos", RECORDS);
        sMatcher.addURI(PackageInfos.AUTHORITY, "package_infos/#", RECORD_ID);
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
            case RECORDS:
                return "vnd.android.cursor.dir/vnd.liqu.packageinfo";
            case RECORD_ID:
                return "vnd.android.cursor.item/vnd.liqu.packageinfo";
            default:
                return null;
        }
    }

    /** The record id joins the caller's selection as a parameter. */
    private static String where(Uri uri, String selection, String[] selectionArgs,
            List<String> argsOut) {
        int match = sMatcher.match(uri);
        if (match == -1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        StringBuilder where = new StringBuilder();
        if (match == RECORD_ID) {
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
        Cursor cursor = db().query(DatabaseHelper.TABLE_PACKAGE_INFOS, projection, where,
                args.toArray(new String[args.size()]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sMatcher.match(uri) != RECORDS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db().insertWithOnConflict(DatabaseHelper.TABLE_PACKAGE_INFOS, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id < 0) {
            return null;
        }
        Uri recordUri = ContentUris.withAppendedId(PackageInfos.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(recordUri, null);
        return recordUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        int count = db().update(DatabaseHelper.TABLE_PACKAGE_INFOS, values, where,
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
        int count = db().delete(DatabaseHelper.TABLE_PACKAGE_INFOS, where,
                args.toArray(new String[args.size()]));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
