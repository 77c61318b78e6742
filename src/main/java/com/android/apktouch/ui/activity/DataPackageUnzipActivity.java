package com.android.apktouch.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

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
 * Unpacks a downloaded data package (a zip) and hands the APK inside it to the installer. The data
 * files keep their paths relative to external storage, where the detail screen looks for them; the
 * APK is written beside the package file. A package that is no zip, or holds no APK, is reported
 * and its download dropped.
 */
public class DataPackageUnzipActivity extends BaseActivity {

    public static final String EXTRA_PATH = "extra_path";
    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";

    /**
     * How long the screen stays after the hand-off when no installer screen covers it.
     */
    private static final long FINISH_DELAY = 3000;

    private LoadingDialog mDialog;
    private String mPackageName;
    private boolean mHandedOver;
    private final Handler mHandler = new Handler();

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        mPackageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        if (StringUtil.isEmpty(path)) {
            finish();
            return;
        }
        mDialog = Helper.getLoadingDialog(this, false);
        mDialog.setMessage(R.string.data_package_unzipping);
        mDialog.show();
        new UnzipTask(new File(path)).execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The installer screen covers this one once the APK is handed over.
        if (mHandedOver && !isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    private void onUnzipped(int status, File apkFile) {
        if (isFinishing()) {
            return;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (apkFile != null) {
            // The screen stays until the installer is up: the install runs from the current
            // activity.
            mHandedOver = true;
            GlobalUtil.startAppInstall(this, apkFile);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, FINISH_DELAY);
            return;
        }
        reportInvalid(status);
        finish();
    }

    /**
     * Reports the bad package, drops its download and record, and tells the lists to redraw.
     */
    private void reportInvalid(int status) {
        ContentResolver resolver = getContentResolver();
        PackageInfos packageInfo = StringUtil.isEmpty(mPackageName) ? null
                : PackageInfos.getPackageInfo(resolver, mPackageName);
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
        private int mStatus = AnalysisUtil.STATUS_DATA_PACKAGE_INVALID;

        UnzipTask(File packageFile) {
            mPackageFile = packageFile;
        }

        @Override
        protected File doInBackground(Void... params) {
            File apkFile = null;
            ZipFile zip = null;
            try {
                zip = new ZipFile(mPackageFile);
                File dataRoot = Environment.getExternalStorageDirectory();
                String dataRootPath = dataRoot.getCanonicalPath() + File.separator;
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    String name = entry.getName();
                    File target;
                    if (apkFile == null && name.toLowerCase().endsWith(".apk")) {
                        target = new File(mPackageFile.getParentFile(), new File(name).getName());
                        apkFile = target;
                    } else {
                        target = new File(dataRoot, name);
                        // An entry must not leave the storage root ("../").
                        if (!target.getCanonicalPath().startsWith(dataRootPath)) {
                            continue;
                        }
                    }
                    unzipEntry(zip, entry, target);
                }
                if (apkFile == null) {
                    mStatus = AnalysisUtil.STATUS_DATA_PACKAGE_NO_APK;
                }
            } catch (IOException e) {
                LQLog.logE("data package invalid: " + mPackageFile, e);
                apkFile = null;
                mStatus = AnalysisUtil.STATUS_DATA_PACKAGE_INVALID;
            } finally {
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (IOException e) {
                        LQLog.logE(e.toString(), e);
                    }
                }
            }
            return apkFile;
        }

        private void unzipEntry(ZipFile zip, ZipEntry entry, File target) throws IOException {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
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
            onUnzipped(mStatus, apkFile);
        }
    }
}
