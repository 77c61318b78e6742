/*
 * Builds an IgnoreUpdate from the cursor's current row using package_name and version_code; unlike
 * the other builders here, it reads no _id column.
 */
package com.android.apktouch.database;

import android.database.Cursor;
import android.liqu.market.model.IgnoreUpdate;
import android.liqucn.database.DatabaseBuilder;

public class IgnoreUpdateBuilder implements DatabaseBuilder<IgnoreUpdate> {

    @Override
    public IgnoreUpdate build(Cursor cursor) {
        // Both indexes are resolved first, so a missing column throws before the object is
        // created.
        int indexName = cursor.getColumnIndexOrThrow("package_name");
        int indexVersionCode = cursor.getColumnIndexOrThrow("version_code");
        IgnoreUpdate result = new IgnoreUpdate();
        result.mPackageName = cursor.getString(indexName);
        result.mVersionCode = cursor.getInt(indexVersionCode);
        return result;
    }
}
