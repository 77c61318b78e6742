/*
 * Maps one patch row from the cursor into a Patch: it resolves all seven column indexes, then
 * copies the package name, both MD5 strings, the target version code, the two sizes and the
 * download URL.
 */
package com.android.apktouch.database;

import android.database.Cursor;
import android.liqu.market.model.Patch;
import android.liqucn.database.DatabaseBuilder;
import android.liqucn.util.FileUtil;

public class PatchBuilder implements DatabaseBuilder<Patch> {

    @Override
    public Patch build(Cursor cursor) {
        // All indexes are looked up before the Patch exists, so any missing column throws before
        // partial data is filled.
        final int columnPackageName = cursor.getColumnIndexOrThrow("package_name");
        final int columnPatchMd5 = cursor.getColumnIndexOrThrow("patch_md5");
        final int columnOldMd5 = cursor.getColumnIndexOrThrow("old_md5");
        final int columnNewVersionCode = cursor.getColumnIndexOrThrow("new_version_code");
        final int columnSize = cursor.getColumnIndexOrThrow("patch_size");
        final int columnNewSize = cursor.getColumnIndexOrThrow("new_size");
        final int columnDownloadPatchUrl = cursor.getColumnIndexOrThrow("patch_down_url");

        Patch result = new Patch();
        result.mPackageName = cursor.getString(columnPackageName);
        result.mMd5 = cursor.getString(columnPatchMd5);
        result.mOldMd5 = cursor.getString(columnOldMd5);
        result.mNewVersionCode = cursor.getInt(columnNewVersionCode);
        result.mSize = cursor.getLong(columnSize);
        // Each size text is computed from its numeric size right after that size is read, so the
        // pair always comes from the same row.
        result.mSizeText = FileUtil.formatFileSize(result.mSize);
        result.mNewSize = cursor.getLong(columnNewSize);
        result.mNewSizeText = FileUtil.formatFileSize(result.mNewSize);
        result.mDownUrl = cursor.getString(columnDownloadPatchUrl);
        return result;
    }

}
