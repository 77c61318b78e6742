package com.android.apktouch.provider;

import com.android.apktouch.database.DatabaseHelper;

/**
 * Serves the PackageInfos records (PackageInfos.CONTENT_URI and its record URIs). One record per
 * package: inserting a package that has a record keeps the existing one.
 */
public class PackageInfoProvider extends TableProvider {

    public PackageInfoProvider() {
        super(DatabaseHelper.TABLE_PACKAGE_INFOS);
    }
}
