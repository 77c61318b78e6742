package com.android.apktouch.ui.util;

import android.app.Activity;
import android.content.Context;
import android.liqu.market.model.Update;
import android.liqucn.util.LQLog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.MarketConstants;
import com.android.apktouch.R;
import com.android.apktouch.listener.SetClickable;
import com.android.apktouch.manager.MyActivityManager;
import com.android.apktouch.util.FileUtils;
import com.android.apktouch.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version of the client to PATH_ROOT/&lt;app_name&gt;&lt;versionCode&gt;.apk (written as
 * ".apk.temp" and renamed when complete). With a progress bar (the update pop-up) it shows the
 * progress, re-enables the pop-up's button through SetClickable and hands the APK to the
 * installer; without one (MainActivity) it downloads silently, and the pop-up offers the file
 * at the next check.
 */
public class UpdateManager {

    private static final int MSG_PROGRESS = 1;
    private static final int MSG_DONE = 2;
    private static final int MSG_FAILED = 3;

    private final Context mContext;
    private final Update mUpdate;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private SetClickable mClickable;
    private volatile boolean mIntercept;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    if (mProgressBar != null) {
                        mProgressBar.setProgress(msg.arg1);
                        mProgressText.setText(msg.arg1 + "%");
                    }
                    break;
                case MSG_DONE:
                    onDownloaded((File) msg.obj);
                    break;
                case MSG_FAILED:
                    if (mClickable != null) {
                        mClickable.setClick(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public UpdateManager(Context context, Update update) {
        mContext = context.getApplicationContext();
        mUpdate = update;
    }

    public UpdateManager(Activity activity, ProgressBar progressBar, TextView progressText,
            Update update, SetClickable clickable) {
        this(activity, update);
        mProgressBar = progressBar;
        mProgressText = progressText;
        mClickable = clickable;
    }

    public void setOnClick(SetClickable clickable) {
        mClickable = clickable;
    }

    /** True stops a running download (its temp file is deleted). */
    public void setIntercept(boolean intercept) {
        mIntercept = intercept;
    }

    private String getFileName() {
        return mContext.getString(R.string.app_name) + mUpdate.mVersionCode + ".apk";
    }

    /** Starts the download on a worker thread. */
    public void downloadApk() {
        final File apkFile = new File(MarketConstants.PATH_ROOT, getFileName());
        final File tempFile = new File(MarketConstants.PATH_ROOT, getFileName() + ".temp");
        mIntercept = false;
        new Thread("client-update") {
            @Override
            public void run() {
                if (download(tempFile) && tempFile.renameTo(apkFile)) {
                    mHandler.obtainMessage(MSG_DONE, apkFile).sendToTarget();
                } else {
                    tempFile.delete();
                    mHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        }.start();
    }

    private boolean download(File tempFile) {
        tempFile.getParentFile().mkdirs();
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(mUpdate.mDownloadUrl).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LQLog.logW("client update got HTTP " + conn.getResponseCode());
                return false;
            }
            long total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(tempFile);
            byte[] buffer = new byte[8192];
            long current = 0;
            int lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (mIntercept) {
                    return false;
                }
                out.write(buffer, 0, read);
                current += read;
                if (total > 0) {
                    int percent = (int) (current * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mHandler.obtainMessage(MSG_PROGRESS, percent, 0).sendToTarget();
                    }
                }
            }
            return total < 0 || current == total;
        } catch (IOException e) {
            LQLog.logW("client update failed: " + e);
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void onDownloaded(File apkFile) {
        if (mClickable != null) {
            mClickable.setClick(true);
        }
        if (mProgressBar == null) {
            // Silent download: the update pop-up offers the file at the next check.
            LQLog.logD("client update downloaded: " + apkFile);
            return;
        }
        if (Utils.getInstance(mContext).isApkCanInstall(mContext, getFileName())) {
            Activity activity = MyActivityManager.getInstance().getCurrentActivity();
            if (activity != null) {
                FileUtils.install(activity, apkFile);
            }
        } else {
            apkFile.delete();
            Helper.sendInstallApkError(LocalBroadcastManager.getInstance(mContext));
        }
    }
}
