package com.android.apktouch;

import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.model.SearchHistory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.download.Downloads;
import com.android.apktouch.receiver.LiquReceiver;
import com.liqucn.android.download.Helpers;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.sigpipe.jbsdiff.Diff;
import stub.market.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Step 3: the download engine against the stand-in server, the patch step and the database. */
public class DownloadEngineTest extends MarketTest {

    private static final String PKG = "com.example.flashlight";
    private static final String APK_URL = "http://api.example/apk/" + PKG + "_14.apk";

    private DownloadManager dm() {
        return DownloadManager.getInstance(mApp);
    }

    /** The translated status and the file of a row, as the download screens read them. */
    private Object[] row(long id) {
        Cursor c = dm().query(new DownloadManager.Query(), new String[] {"_id", "status", "_data"});
        try {
            while (c.moveToNext()) {
                if (c.getLong(0) == id) {
                    return new Object[] {c.getInt(1), c.getString(2)};
                }
            }
            return null;
        } finally {
            c.close();
        }
    }

    private void waitForStatus(final long id, final int status) throws Exception {
        waitFor(() -> (Integer) row(id)[0] == status);
    }

    @Test
    public void catalogueApkDownloadsToCompletion() throws Exception {
        final List<Uri> changes = new ArrayList<Uri>();
        mApp.getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        long id = dm().downloadFile(0, APK_URL, "Torch", PKG, "http://api.example/img/icon/" + PKG + ".png", "1.4");
        waitForStatus(id, DownloadManager.STATUS_SUCCESSFUL);

        Uri rowUri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        assertArrayEquals(ApiServer.apkBytes(PKG, 14), Files.readAllBytes(new File((String) row(id)[1]).toPath()));
        assertTrue(changes.contains(rowUri));
        boolean completed = false;
        for (Intent i : Shadows.shadowOf(mApp).getBroadcastIntents()) {
            completed |= Downloads.ACTION_DOWNLOAD_COMPLETED.equals(i.getAction()) && rowUri.equals(i.getData())
                    && LiquReceiver.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(completed);
    }

    @Test
    public void pausedDownloadResumesToTheSameBytes() throws Exception {
        final byte[] apk = ApiServer.apkBytes(PKG, 14);
        // Pauses a row as soon as its worker starts (the observer runs on the worker's thread).
        ContentObserver pauser = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                long row = ContentUris.parseId(uri);
                if (dm().getRawStatus(row) == Downloads.STATUS_RUNNING) {
                    dm().pauseDownload(row);
                }
            }
        };
        mApp.getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, pauser);
        long id = dm().downloadFile(0, APK_URL, "Torch", PKG, null, "1.4");
        waitForStatus(id, DownloadManager.STATUS_PAUSED);
        mApp.getContentResolver().unregisterContentObserver(pauser);
        Thread.sleep(300);
        assertEquals(DownloadManager.STATUS_PAUSED, row(id)[0]);

        // The file holds the part a worker stopped at; resuming asks only for the rest.
        File file = new File((String) row(id)[1]);
        Files.write(file.toPath(), Arrays.copyOf(apk, apk.length / 3));
        dm().resumeDownload(id);
        waitForStatus(id, DownloadManager.STATUS_SUCCESSFUL);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingFileEndsInError() throws Exception {
        long id = dm().downloadFile(0, "http://api.example/apk/com.example.nothing_1.apk", "None",
                "com.example.nothing", null, "1.0");
        waitForStatus(id, DownloadManager.STATUS_FAILED);
        assertTrue(Downloads.isStatusError(dm().getRawStatus(id)));
    }

    @Test
    public void bspatchMakesTheNewApk() throws Exception {
        byte[] oldApk = ApiServer.apkBytes(PKG, 13);
        byte[] newApk = ApiServer.apkBytes(PKG, 14);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(oldApk, newApk, patch);
        File dir = mApp.getFilesDir();
        File oldFile = new File(dir, "old.apk");
        File patchFile = new File(dir, "p.patch");
        Files.write(oldFile.toPath(), oldApk);
        Files.write(patchFile.toPath(), patch.toByteArray());
        File out = Helpers.generatePatchApkSaveFile(new File(dir, "patched").getPath(), PKG, 14);
        Helpers.bspatch(oldFile.getPath(), patchFile.getPath(), out.getPath());
        assertArrayEquals(newApk, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void databaseKeepsIgnoredUpdatesPatchesAndSearchHistory() {
        DatabaseHelper db = new DatabaseHelper(mApp);
        assertTrue(db.addToIgnoreUpdate(new IgnoreUpdate(PKG, 14)));
        assertEquals(14, new DatabaseHelper(mApp).getIgnoreUpdateMap().get(PKG).mVersionCode);
        assertTrue(db.removeFromIgnoreUpdate(PKG));
        assertTrue(db.getIgnoreUpdateMap(PKG).isEmpty());

        Patch patch = new Patch();
        patch.mPackageName = PKG;
        patch.mMd5 = "abc";
        patch.mNewVersionCode = 14;
        patch.mSize = 2048;
        patch.mDownUrl = "http://api.example/patch/" + PKG + "_13_14.patch";
        db.addToPatach(Arrays.asList(patch));
        Patch back = new DatabaseHelper(mApp).getPatch(PKG);
        assertEquals(14, back.mNewVersionCode);
        assertEquals(patch.mDownUrl, back.mDownUrl);
        assertEquals(2048, back.mSize);
        assertNull(db.getPatch("com.example.none"));

        for (String text : new String[] {"notes", "torch", "notes"}) {
            SearchHistory history = new SearchHistory();
            history.mText = text;
            db.addToSearchHistory(history);
        }
        List<SearchHistory> list = db.getSearchHistoryList(10);
        assertEquals(2, list.size());
        assertEquals("notes", list.get(0).mText);
        db.removeAllFromSearchHistory();
        assertTrue(db.getSearchHistoryList(10).isEmpty());
    }
}
