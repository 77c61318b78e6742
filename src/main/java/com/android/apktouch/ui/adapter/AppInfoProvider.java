package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.android.apktouch.MarketConstants;
import com.android.apktouch.database.DataBaseHandler;
import com.android.apktouch.ui.base.AppInfo;
import com.android.apktouch.ui.base.AppUsageDTO;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the app lists of the desk screens from the desk tables (DataBaseHandler) and the
 * installed packages; packages no longer installed are left out.
 */
public class AppInfoProvider {

    private static final String TABLE_APP_USAGE = "app_usage_info";

    private PackageManager mPackageManager;
    private DataBaseHandler mDataBaseHandler;

    /** Packages of the used apps, read on the first isLatest call. */
    private Set<String> mLatestPackages;

    public AppInfoProvider(Context context) {
        mPackageManager = context.getPackageManager();
        mDataBaseHandler = new DataBaseHandler(context);
    }

    /**
     * The apps of a desk table (common or tool apps), followed by one empty entry for the grid's
     * "add" tile. The table's rows are also put into set, replacing its content.
     */
    public List<AppInfo> getCommonToolApps(Context context, ArrayList<AppUsageDTO> set, String table) {
        loadTable(set, table, "app_name");
        List<AppInfo> list = toInstalledApps(set);
        list.add(new AppInfo(null, null, null));
        return list;
    }

    /**
     * The launchable installed apps, this market excepted, that are not yet in set (the rows of
     * the table they may be added to), sorted by name.
     */
    public List<AppInfo> addCommonToolAppsList(Context context, ArrayList<AppUsageDTO> set, String table) {
        Set<String> added = new HashSet<String>();
        for (AppUsageDTO dto : set) {
            added.add(dto.mPackageName);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = mPackageManager.queryIntentActivities(launcher, 0);
        List<AppInfo> list = new ArrayList<AppInfo>();
        Set<String> seen = new HashSet<String>();
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            if (MarketConstants.PACKAGE_NAME.equals(packageName) || added.contains(packageName)
                    || !seen.add(packageName)) {
                continue;
            }
            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            list.add(new AppInfo(packageName, String.valueOf(mPackageManager.getApplicationLabel(appInfo)),
                    mPackageManager.getApplicationIcon(appInfo)));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(list, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return collator.compare(a.getAppName(), b.getAppName());
            }
        });
        return list;
    }

    /**
     * The recently used apps recorded in the usage table, newest first. The table's rows are also
     * put into set, replacing its content.
     */
    public List<AppInfo> getLatestApps(Context context, ArrayList<AppUsageDTO> set, String table) {
        loadTable(set, table, "last_time");
        return toInstalledApps(set);
    }

    /**
     * Whether the usage table counts uses of a package. The table is read on the first call only.
     */
    public boolean isLatest(Context context, String packageName) {
        if (mLatestPackages == null) {
            mLatestPackages = new HashSet<String>();
            for (AppUsageDTO dto : mDataBaseHandler.getLimitedAppUsageDtl(TABLE_APP_USAGE, "use_count")) {
                if (dto.mUseCount > 0) {
                    mLatestPackages.add(dto.mPackageName);
                }
            }
        }
        return mLatestPackages.contains(packageName);
    }

    private void loadTable(ArrayList<AppUsageDTO> set, String table, String orderColumn) {
        set.clear();
        set.addAll(mDataBaseHandler.getLimitedAppUsageDtl(table, orderColumn));
    }

    private List<AppInfo> toInstalledApps(List<AppUsageDTO> set) {
        List<AppInfo> list = new ArrayList<AppInfo>();
        for (AppUsageDTO dto : set) {
            try {
                ApplicationInfo appInfo = mPackageManager.getApplicationInfo(dto.mPackageName, 0);
                list.add(new AppInfo(dto.mPackageName, String.valueOf(mPackageManager.getApplicationLabel(appInfo)),
                        mPackageManager.getApplicationIcon(appInfo)));
            } catch (PackageManager.NameNotFoundException e) {
                // Uninstalled since it was recorded.
            }
        }
        return list;
    }
}
