package com.android.apktouch.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.liqucn.util.LQLog;

import com.android.apktouch.MarketConstants;
import com.android.apktouch.ui.base.AppUsageDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The desk's app tables: the user's common apps ("commonapp_info"), tool apps ("toolapp_info")
 * and the recorded app usage ("app_usage_info"). All three have the same columns and live in the
 * database of DatabaseHelper.
 */
public class DataBaseHandler {

    private static final String TABLE_TOOL_APP = "toolapp_info";
    private static final String TABLE_APP_USAGE = "app_usage_info";

    /** At most this many rows are read from a table (the desk grids hold 16). */
    private static final int LIMIT = 16;
    /** How many apps InitLimitedAppInfo puts into a new table. */
    private static final int INIT_COUNT = 8;

    private final Context mContext;

    public DataBaseHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    static void createTables(SQLiteDatabase db) {
        for (String table : new String[] {"commonapp_info", TABLE_TOOL_APP, TABLE_APP_USAGE}) {
            db.execSQL("CREATE TABLE " + table
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT UNIQUE,"
                    + " app_name TEXT, use_count INTEGER DEFAULT 0, last_time INTEGER DEFAULT 0)");
        }
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getDatabase(mContext);
    }

    /**
     * Seeds a table with installed launchable apps: user apps for the common apps, system apps
     * for the tool apps. Apps already in the table stay.
     */
    public void InitLimitedAppInfo(String table) {
        boolean wantSystem = TABLE_TOOL_APP.equals(table);
        PackageManager pm = mContext.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = pm.queryIntentActivities(launcher, 0);
        int count = 0;
        Set<String> seen = new HashSet<String>();
        for (ResolveInfo info : infos) {
            if (count >= INIT_COUNT) {
                break;
            }
            String packageName = info.activityInfo.packageName;
            if (MarketConstants.PACKAGE_NAME.equals(packageName) || !seen.add(packageName)) {
                continue;
            }
            int flags = info.activityInfo.applicationInfo.flags;
            if (((flags & ApplicationInfo.FLAG_SYSTEM) != 0) == wantSystem) {
                insertLimitedAppInfo(table, packageName);
                count++;
            }
        }
        LQLog.logD("init " + table + " with " + count + " apps");
    }

    /**
     * The rows of a table ordered by the given column (time and count columns newest/most first).
     */
    public ArrayList<AppUsageDTO> getLimitedAppUsageDtl(String table, String column) {
        String orderBy = "app_name".equals(column) ? column : column + " DESC";
        ArrayList<AppUsageDTO> result = new ArrayList<AppUsageDTO>();
        Cursor cursor = db().query(table, null, null, null, null, null, orderBy,
                String.valueOf(LIMIT));
        try {
            while (cursor.moveToNext()) {
                AppUsageDTO dto = new AppUsageDTO();
                dto.mPackageName = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
                dto.mUseCount = cursor.getInt(cursor.getColumnIndexOrThrow("use_count"));
                result.add(dto);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Adds a package (its label as app_name); a package already in the table is left as it is.
     */
    public void insertLimitedAppInfo(String table, String packageName) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("app_name", getLabel(packageName));
        db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeLimitedAppInfo(String table, String packageName) {
        db().delete(table, "package_name=?", new String[] {
                packageName
        });
    }

    /**
     * Counts one use of a package in app_usage_info and stamps the time.
     */
    public void recordAppUsage(String packageName) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            insertLimitedAppInfo(TABLE_APP_USAGE, packageName);
            db.execSQL("UPDATE " + TABLE_APP_USAGE
                    + " SET use_count = use_count + 1, last_time = ? WHERE package_name = ?",
                    new Object[] {
                            System.currentTimeMillis(), packageName
                    });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private String getLabel(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        try {
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
