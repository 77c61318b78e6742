/*
 * Unpacks a downloaded data package and then installs or discards it. onCreate shows a loading
 * dialog and starts UnzipTask on the file given in the "extra_path" extra. The task copies the
 * zip's entries on a worker thread and hands back the APK it extracted. onUnzipped then passes
 * that APK to the installer, or, when there is none, reports the failure status, deletes the
 * download and its PackageInfos record, and broadcasts an install failure. The screen finishes in
 * both cases.
 */
package com.android.apktouch.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.liqucn.util.LQLog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.R;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.ui.dialog.LoadingDialog;
import com.android.apktouch.ui.util.AnalysisUtil;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.util.GlobalUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a downloaded data package (a zip): data files go to their paths under external storage,
 * the APK beside the package file and on to the installer. A bad package is reported and dropped.
 */
public class DataPackageUnzipActivity extends BaseActivity {

    /**
     * Absolute path of the zip; it is also sent in the failure report.
     */
    private static final String EXTRA_PATH = "extra_path";

    private LoadingDialog mDialog;
    private String mPackageName;

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only on failure, to find the PackageInfos record to report and delete.
        mPackageName = getIntent().getStringExtra("extra_package_name");
        mDialog = Helper.getLoadingDialog(this, false);
        mDialog.setMessage(R.string.data_package_unzipping);
        mDialog.show();
        new UnzipTask(new File(getIntent().getStringExtra(EXTRA_PATH))).execute();
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog when the screen goes away, so its window is not left attached.
        mDialog.dismiss();
        super.onDestroy();
    }

    private void onUnzipped(int status, File apkFile) {
        // The task may finish after the user has left; then neither install nor report happens.
        if (isFinishing()) {
            return;
        }
        if (apkFile != null) {
            GlobalUtil.startAppInstall(this, apkFile);
        } else {
            reportInvalid(status);
        }
        finish();
    }

    /**
     * Reports the bad package, drops its download and record, and tells the lists to redraw.
     */
    private void reportInvalid(int status) {
        ContentResolver resolver = getContentResolver();
        // If the record is already gone, only the toast and the broadcast remain.
        PackageInfos packageInfo = PackageInfos.getPackageInfo(resolver, mPackageName);
        if (packageInfo != null) {
            Uri downloadUri = packageInfo.getDownloadUri();
            Map<String, String> map = new HashMap<String, String>();
            map.put("path", getIntent().getStringExtra(EXTRA_PATH));
            AnalysisUtil.analysis(mPackageName, downloadUri, status, map);
            if (downloadUri != null) {
                resolver.delete(downloadUri, null, null);
            }
            packageInfo.deletePackageInfo(resolver, true);
        }
        GlobalUtil.shortToast(this, R.string.toast_apk_invalid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("liqu.intent.action.APK_PACKAGE_INSTALL_FAIL"));
    }

    private class UnzipTask extends AsyncTask<Void, Void, File> {

        private final File mPackageFile;
        /**
         * Stays 0 on success; it is written in doInBackground and read in onPostExecute, which
         * AsyncTask runs after it.
         */
        private int mStatus;

        UnzipTask(File packageFile) {
            mPackageFile = packageFile;
        }

        @Override
        protected File doInBackground(Void... params) {
            try {
                // A file that is not a zip throws here and is caught below as an invalid package.
                ZipFile zip = new ZipFile(mPackageFile);
                try {
                    return unzip(zip);
                } finally {
                    // Closes the zip even when unzip stops part way.
                    zip.close();
                }
            } catch (IOException e) {
                LQLog.logE("data package invalid: " + mPackageFile, e);
                // Any IOException, whether on opening or on writing, counts as an invalid package;
                // files already written are kept.
                mStatus = AnalysisUtil.STATUS_DATA_PACKAGE_INVALID;
                return null;
            }
        }

        /** Writes every entry out and answers the APK, or null (status NO_APK) when there is none. */
        private File unzip(ZipFile zip) throws IOException {
            File apkFile = null;
            File dataRoot = Environment.getExternalStorageDirectory();
            // The trailing separator keeps the prefix test from accepting a sibling such as
            // "/storage/emulated/0x" for root "/storage/emulated/0".
            String dataRootPath = dataRoot.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                File target;
                // Only the first .apk entry, matched case-insensitively, is the app; later ones go
                // under the storage root like data.
                if (apkFile == null && name.toLowerCase().endsWith(".apk")) {
                    // Keeping only the last name part puts "app/x.apk" next to the zip as x.apk,
                    // whatever directories the entry names.
                    target = new File(mPackageFile.getParentFile(), new File(name).getName());
                    apkFile = target;
                } else {
                    // Example: entry "Android/obb/pkg/main.obb" is written to
                    // <root>/Android/obb/pkg/main.obb.
                    target = new File(dataRoot, name);
                    // An entry must not leave the storage root ("../").
                    if (!target.getCanonicalPath().startsWith(dataRootPath)) {
                        // An escaping entry is skipped without error; the other entries are still
                        // written.
                        continue;
                    }
                }
                unzipEntry(zip, entry, target);
            }
            if (apkFile == null) {
                // Data entries may already have been written even though the package is reported
                // as having no APK.
                mStatus = AnalysisUtil.STATUS_DATA_PACKAGE_NO_APK;
            }
            return apkFile;
        }

        private void unzipEntry(ZipFile zip, ZipEntry entry, File target) throws IOException {
            // Creates any missing parent directories; if that fails, opening the stream below
            // throws.
            target.getParentFile().mkdirs();
            InputStream in = zip.getInputStream(entry);
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
        }

        @Override
        protected void onPostExecute(File apkFile) {
            // Runs on the main thread, where onUnzipped may touch the UI and finish the screen.
            onUnzipped(mStatus, apkFile);
        }
    }
}
