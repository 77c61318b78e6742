/*
 * Turns the cursor's current row into a Dislike holding its _id and package_name; the caller must
 * move the cursor to a row first.
 */
package com.android.apktouch.database;

import android.database.Cursor;
import android.liqu.market.model.Dislike;
import android.liqucn.database.DatabaseBuilder;

public class DislikeBuilder implements DatabaseBuilder<Dislike> {

    @Override
    public Dislike build(Cursor cursor) {
        // Throws if the query omitted either column.
        int indexId = cursor.getColumnIndexOrThrow("_id");
        int indexName = cursor.getColumnIndexOrThrow("package_name");
        Dislike result = new Dislike();
        result.mId = cursor.getInt(indexId);
        result.mPackageName = cursor.getString(indexName);
        return result;
    }
}
