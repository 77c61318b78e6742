/*
 * Converts the cursor's current row into a SearchHistory with its id, integer type, text and extra
 * string.
 */
package com.android.apktouch.database;

import android.database.Cursor;
import android.liqu.market.model.SearchHistory;
import android.liqucn.database.DatabaseBuilder;

public class SearchHistoryBuilder implements DatabaseBuilder<SearchHistory> {

    @Override
    public SearchHistory build(Cursor cursor) {
        int indexId = cursor.getColumnIndexOrThrow("_id");
        int indexType = cursor.getColumnIndexOrThrow("type");
        // The text column is named _text, not text; query projections must use that exact name or
        // this call throws.
        int indexText = cursor.getColumnIndexOrThrow("_text");
        int indexExtra = cursor.getColumnIndexOrThrow("extra");
        SearchHistory result = new SearchHistory();
        result.mId = cursor.getInt(indexId);
        result.mType = cursor.getInt(indexType);
        result.mText = cursor.getString(indexText);
        result.mExtra = cursor.getString(indexExtra);
        return result;
    }

}
