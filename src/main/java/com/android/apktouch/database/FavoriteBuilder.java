/*
 * Copies the row the cursor currently points at into a Favorite, taking _id and package_name;
 * build never moves the cursor.
 */
package com.android.apktouch.database;

import android.database.Cursor;
import android.liqu.market.model.Favorite;
import android.liqucn.database.DatabaseBuilder;

public class FavoriteBuilder implements DatabaseBuilder<Favorite> {

    @Override
    public Favorite build(Cursor cursor) {
        // A missing column throws here, before any object is made.
        int indexId = cursor.getColumnIndexOrThrow("_id");
        int indexName = cursor.getColumnIndexOrThrow("package_name");
        Favorite result = new Favorite();
        result.mId = cursor.getInt(indexId);
        result.mPackageName = cursor.getString(indexName);
        return result;
    }

}
