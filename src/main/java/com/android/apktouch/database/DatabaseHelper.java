/*
 * Keeps the market's local tables (ignored updates, auto-update choices, patches, search history)
 * in one SQLite file whose SQLiteOpenHelper is held in a static field and handed to every instance
 * and to getDatabase. Reads go through queryList, which turns each cursor row into a model object
 * with a DatabaseBuilder; writes use ContentValues, with insert-or-replace on the UNIQUE
 * package_name column so each package has at most one row per table. OpenHelper.onCreate builds
 * every table on first open, including the download, package-info and desk tables used elsewhere.
 */
package com.android.apktouch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.model.SearchHistory;
import android.liqucn.database.DatabaseBuilder;
import android.liqucn.util.LQLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The market's local data: ignored updates, auto-update rows, patches and search history. Callers
 * make a new instance at every use, so all instances share one SQLiteOpenHelper (one database
 * file), which also holds the download, package-info and desk tables.
 */
public class DatabaseHelper {

    /**
     * Version 1 is the only version, so onUpgrade never has work to do; raising this number
     * reaches onUpgrade with the tables left as they are.
     */
    private static final String DATABASE_NAME = "liqu_market.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_IGNORE_UPDATE = "ignore_update";
    private static final String TABLE_AUTO_UPDATE = "auto_update";
    private static final String TABLE_PATCH = "patch";
    private static final String TABLE_SEARCH_HISTORY = "search_history";
    public static final String TABLE_DOWNLOADS = "downloads";
    public static final String TABLE_PACKAGE_INFOS = "package_infos";

    /**
     * Read and replaced only inside the synchronized getOpenHelper, so two threads never build two
     * helpers for one application.
     */
    private static OpenHelper sOpenHelper;

    private final SQLiteOpenHelper mOpenHelper;

    public DatabaseHelper(Context context) {
        // The instance keeps the helper it got here; a helper built later for another application
        // context does not reach this instance.
        mOpenHelper = getOpenHelper(context);
    }

    private static synchronized SQLiteOpenHelper getOpenHelper(Context context) {
        // Compared by identity against OpenHelper.mContext, so a different application object gets
        // a fresh helper while every caller in one application shares the same one.
        Context app = context.getApplicationContext();
        // A new application (a new process, or a new test) gets its own helper.
        if (sOpenHelper == null || sOpenHelper.mContext != app) {
            sOpenHelper = new OpenHelper(app);
        }
        return sOpenHelper;
    }

    /**
     * The shared database, for the providers and DataBaseHandler.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        // getWritableDatabase opens the file, running onCreate on the very first open, so any
        // caller may be the one that creates the schema.
        return getOpenHelper(context).getWritableDatabase();
    }

    private SQLiteDatabase db() {
        return mOpenHelper.getWritableDatabase();
    }

    /**
     * Each row becomes one element via builder.build; no rows give an empty list, never null. The
     * cursor is closed in finally even when a builder throws.
     */
    private <T> ArrayList<T> queryList(String table, String selection, String[] args,
            String orderBy, String limit, DatabaseBuilder<T> builder) {
        ArrayList<T> result = new ArrayList<T>();
        Cursor cursor = db().query(table, null, selection, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                result.add(builder.build(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    // ---------------------------------------------------------------- ignored updates

    /**
     * All ignored updates, keyed by package name.
     */
    public Map<String, IgnoreUpdate> getIgnoreUpdateMap() {
        return toMap(queryList(TABLE_IGNORE_UPDATE, null, null, null, null,
                new IgnoreUpdateBuilder()));
    }

    /**
     * The ignored update of one package (an empty map when it is not ignored).
     */
    public Map<String, IgnoreUpdate> getIgnoreUpdateMap(String packageName) {
        return toMap(queryList(TABLE_IGNORE_UPDATE, "package_name=?", new String[] {
                packageName
        }, null, null, new IgnoreUpdateBuilder()));
    }

    /**
     * Rows are keyed by mPackageName; because package_name is UNIQUE in ignore_update each key
     * appears once, and an empty list gives an empty map.
     */
    private static Map<String, IgnoreUpdate> toMap(List<IgnoreUpdate> list) {
        Map<String, IgnoreUpdate> map = new HashMap<String, IgnoreUpdate>();
        for (IgnoreUpdate item : list) {
            map.put(item.mPackageName, item);
        }
        return map;
    }

    /**
     * Stores (or replaces) the ignored version of a package.
     */
    public boolean addToIgnoreUpdate(IgnoreUpdate update) {
        // True unless insertWithOnConflict returns -1.
        return replace(TABLE_IGNORE_UPDATE, update.mPackageName, update.mVersionCode);
    }

    public boolean removeFromIgnoreUpdate(String packageName) {
        // False when no row matched, e.g. a package that was never ignored.
        return db().delete(TABLE_IGNORE_UPDATE, "package_name=?", new String[] {
                packageName
        }) > 0;
    }

    /**
     * CONFLICT_REPLACE deletes the row holding the same package_name and inserts a new one, so
     * storing version 12 for a package that had 10 leaves one row with 12 and a new _id.
     */
    private boolean replace(String table, String packageName, int versionCode) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("version_code", versionCode);
        return db().insertWithOnConflict(table, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    // ---------------------------------------------------------------- auto update

    /**
     * Packages chosen for automatic update, with the version they were chosen at.
     */
    public List<IgnoreUpdate> getAllAutoUpdate() {
        // auto_update has the same columns as ignore_update, so its rows are built as IgnoreUpdate
        // objects too.
        return queryList(TABLE_AUTO_UPDATE, null, null, null, null, new IgnoreUpdateBuilder());
    }

    public boolean isAutoUpdate(String packageName) {
        // Existence is tested by building the matching rows and checking the list is non-empty;
        // package_name is UNIQUE, so it holds zero or one element.
        return !queryList(TABLE_AUTO_UPDATE, "package_name=?", new String[] {
                packageName
        }, null, null, new IgnoreUpdateBuilder()).isEmpty();
    }

    public void addToAutoUpdate(String packageName, int versionCode) {
        // The success flag from replace is dropped here, unlike addToIgnoreUpdate.
        replace(TABLE_AUTO_UPDATE, packageName, versionCode);
    }

    public void removeFromAutoUpdate(String packageName) {
        db().delete(TABLE_AUTO_UPDATE, "package_name=?", new String[] {
                packageName
        });
    }

    // ---------------------------------------------------------------- patches

    /**
     * Stores the patches of an update check; a package's earlier patch is replaced.
     */
    public void addToPatach(List<Patch> patches) {
        SQLiteDatabase db = db();
        // One transaction for the whole list: an exception from any insert ends it without
        // setTransactionSuccessful, so none of the list is stored; an empty list commits nothing.
        db.beginTransaction();
        try {
            for (Patch patch : patches) {
                ContentValues values = new ContentValues();
                values.put("package_name", patch.mPackageName);
                values.put("patch_md5", patch.mMd5);
                values.put("old_md5", patch.mOldMd5);
                values.put("new_version_code", patch.mNewVersionCode);
                values.put("patch_size", patch.mSize);
                values.put("new_size", patch.mNewSize);
                values.put("patch_down_url", patch.mDownUrl);
                db.insertWithOnConflict(TABLE_PATCH, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored patch of a package, or null.
     */
    public Patch getPatch(String packageName) {
        // The limit "1" stops after the first match; with package_name UNIQUE there is at most one
        // anyway.
        List<Patch> list = queryList(TABLE_PATCH, "package_name=?", new String[] {
                packageName
        }, null, "1", new PatchBuilder());
        return list.isEmpty() ? null : list.get(0);
    }

    // ---------------------------------------------------------------- search history

    /**
     * The newest searches first, at most limit of them.
     */
    public ArrayList<SearchHistory> getSearchHistoryList(int limit) {
        // AUTOINCREMENT ids only grow, so ordering by _id descending puts the latest insert first;
        // limit is passed as text, as query expects.
        return queryList(TABLE_SEARCH_HISTORY, null, null, "_id DESC", String.valueOf(limit),
                new SearchHistoryBuilder());
    }

    /**
     * Adds a search; an earlier entry with the same text is dropped, so the text moves to the top.
     */
    public void addToSearchHistory(SearchHistory history) {
        // Delete then insert, not in a transaction. Example: history newest-first "b","a"; adding
        // "a" deletes the old "a" row and inserts one with a larger _id, giving "a","b".
        SQLiteDatabase db = db();
        db.delete(TABLE_SEARCH_HISTORY, "_text=?", new String[] {
                history.mText
        });
        ContentValues values = new ContentValues();
        values.put("type", history.mType);
        values.put("_text", history.mText);
        values.put("extra", history.mExtra);
        db.insert(TABLE_SEARCH_HISTORY, null, values);
    }

    public void removeAllFromSearchHistory() {
        // A null where clause deletes every row.
        db().delete(TABLE_SEARCH_HISTORY, null, null);
    }

    // ---------------------------------------------------------------- schema

    private static class OpenHelper extends SQLiteOpenHelper {

        /**
         * Kept so getOpenHelper can tell whether this helper belongs to the current application
         * context.
         */
        final Context mContext;

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist.
            LQLog.logD("create database " + DATABASE_NAME);
            db.execSQL("CREATE TABLE " + TABLE_IGNORE_UPDATE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT UNIQUE,"
                    + " version_code INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_AUTO_UPDATE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT UNIQUE,"
                    + " version_code INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_PATCH
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT UNIQUE,"
                    + " patch_md5 TEXT, old_md5 TEXT, new_version_code INTEGER,"
                    + " patch_size INTEGER, new_size INTEGER, patch_down_url TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_SEARCH_HISTORY
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER DEFAULT 0,"
                    + " _text TEXT, extra TEXT)");
            // Raw download rows (see Downloads); status holds the raw HTTP-like codes.
            db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, title TEXT,"
                    + " description TEXT, package_name TEXT, version_name TEXT,"
                    + " download_type INTEGER DEFAULT 0, _data TEXT, status INTEGER DEFAULT 190,"
                    + " current_bytes INTEGER DEFAULT 0, total_bytes INTEGER DEFAULT -1,"
                    + " is_visible_in_downloads_ui INTEGER DEFAULT 1)");
            // One record per package (see PackageInfos).
            db.execSQL("CREATE TABLE " + TABLE_PACKAGE_INFOS
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT UNIQUE,"
                    + " app_name TEXT, state TEXT, download_uri TEXT,"
                    + " download_type INTEGER DEFAULT 0, download_start INTEGER DEFAULT 0,"
                    + " download_end INTEGER DEFAULT 0)");
            // The desk tables share this file so that DataBaseHandler reaches them through
            // getDatabase.
            DataBaseHandler.createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
