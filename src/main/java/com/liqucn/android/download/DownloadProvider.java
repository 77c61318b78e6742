/*
 * Deletes download rows together with what hangs off them. For each matched row it deletes the
 * downloaded file and the package_infos rows naming that row's URI, then deletes the table row
 * itself through TableProvider.
 */
package com.liqucn.android.download;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.download.Downloads;
import com.android.apktouch.provider.TableProvider;

import java.io.File;

/**
 * Serves the download rows behind Downloads.CONTENT_URI and its row URIs. Deleting a row deletes
 * its file and the package record that points at it.
 */
public class DownloadProvider extends TableProvider {

    public DownloadProvider() {
        super(DatabaseHelper.TABLE_DOWNLOADS);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Uses the same uri, selection and arguments later passed to super.delete, so the rows
        // visited are the ones about to be deleted. Column 0 is the id and column 1 the file path.
        Cursor cursor = query(uri, new String[] {
                Downloads._ID, Downloads._DATA
        }, selection, selectionArgs, null);
        try {
            while (cursor.moveToNext()) {
                if (cursor.getString(1) != null) {
                    new File(cursor.getString(1)).delete();
                }
                db().delete(DatabaseHelper.TABLE_PACKAGE_INFOS, "download_uri=?", new String[] {
                        ContentUris.withAppendedId(Downloads.CONTENT_URI, cursor.getLong(0)).toString()
                });
            }
        } finally {
            cursor.close();
        }
        return super.delete(uri, selection, selectionArgs);
    }
}
