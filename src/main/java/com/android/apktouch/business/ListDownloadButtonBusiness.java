/*
 * Drives the action button, progress bar and percentage text of one list row for an App or Ring
 * item. setViews must be called first: it stores the views and attaches the click listener, and
 * setData later uses the button without a null check. setData turns the item's PackageInfos state
 * and a caller-supplied version code into a button label, a style and an Integer tag. The click
 * listener branches on that tag to open the detail screen, start a download, cancel it, install,
 * set a ringtone or launch. While a download row exists, a ContentObserver on its Downloads URI
 * posts to mDownloadHandler, which calls updateProgress to re-read the byte counts.
 */
package com.android.apktouch.business;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.Patch;
import android.liqu.market.model.Ring;
import android.liqu.market.util.ApkUtil;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.liqucn.util.ViewUtil;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.MarketConstants;
import com.android.apktouch.R;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.download.Downloads;
import com.android.apktouch.listener.AppDownLoadListener;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.provider.PackageState;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.dialog.DataPackageDialog;
import com.android.apktouch.ui.dialog.LoadingDialog;
import com.android.apktouch.ui.dialog.NormalDialog;
import com.android.apktouch.ui.util.AnalysisUtil;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.util.GlobalUtil;
import com.android.apktouch.util.RingtoneUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class ListDownloadButtonBusiness {
    /**
     * Columns read by updateProgress, which reads them by position: 0 is the row id, 1 the bytes
     * written so far, 2 the total bytes.
     */
    private static final String DOWNLOAD_PROJECTION[] = new String[3];
    static {
        DOWNLOAD_PROJECTION[0] = "_id";
        DOWNLOAD_PROJECTION[1] = "current_bytes";
        DOWNLOAD_PROJECTION[2] = "total_bytes";
    }

    /**
     * Passed as "extra_view_type" when TAG_DOWNLOAD opens AppDetailActivity.
     */
    public static final int VIEW_TYPE_APP = 1;

    // Button tags describing the action of the download button
    private static final int TAG_LAUNCH = 4098;
    /**
     * Each tag is stored on the button as an Integer by setData, and onClick casts it back. A
     * button with no tag does nothing when clicked.
     */
    private static final int TAG_INSTALL = 4099;
    private static final int TAG_UPDATE = 4101;
    private static final int TAG_PAUSE = 8193;
    private static final int TAG_DOWNLOAD = 8194;
    private static final int TAG_RESUME = 8196;
    private static final int TAG_CANCEL = 8197;

    // Download types passed to Helper.downloadFile
    private static final int DOWNLOAD_TYPE_APK = 0;
    /**
     * Only DOWNLOAD_TYPE_APK makes the download callback check the returned id; the other types
     * refresh the adapter whatever id comes back.
     */
    private static final int DOWNLOAD_TYPE_DATAPACKAGE = 1;
    private static final int DOWNLOAD_TYPE_PATCH = 2;
    private static final int DOWNLOAD_TYPE_RING = 3;

    private Context mContext;
    private BaseAdapter<IItem> mAdapter;
    private PackageInfos mPackageInfos;
    /**
     * Item bound by setData; an App or a Ring. The getters below switch on its runtime type.
     */
    private IItem mItem;

    private ProgressBar mProgressBar;
    private TextView mSpeedTextView;
    private Button mDownloadButton;
    private AppDownLoadListener startDownLoadListener;

    /**
     * Changes three things. Install and download labels are not set, so the button keeps its
     * current text. TAG_UPDATE sends a ring download. TAG_INSTALL runs SetRingTask instead of the
     * package installer.
     */
    private boolean mIsRingItem;
    /**
     * Off by default. When on, an update of an App that has mSignatures first runs
     * CheckSignaturesTask before any download.
     */
    private boolean mCheckSignature = false;
    /**
     * On by default. Let TAG_UPDATE prefer a patch from MarketApplication.getPatch, or the
     * data-package chooser, over the full APK.
     */
    private boolean mCheckPatch = true;
    private boolean mCheckDataPackage = true;

    /**
     * At most one observer at a time, tied to one download row URI. setData drops it, and
     * updateProgress creates or replaces it.
     */
    private DownloadProgressObserver mDownloadObserver;

    private boolean misStart = false;

    public ListDownloadButtonBusiness(Context context) {
        mContext = context;
    }

    public void setDownLoad(AppDownLoadListener listener) {
        this.startDownLoadListener = listener;
    }

    public void setRingItem(boolean isRingItem) {
        mIsRingItem = isRingItem;
    }

    public void setCheckSignature(boolean checkSignature) {
        mCheckSignature = checkSignature;
    }

    public void setCheckPatch(boolean checkPatch) {
        mCheckPatch = checkPatch;
    }

    public void setCheckDataPackage(boolean checkDataPackage) {
        mCheckDataPackage = checkDataPackage;
    }

    /**
     * Any view may be null; ViewUtil handles null progress and text views. setData, though, calls
     * the button directly.
     */
    public void setViews(ProgressBar progressBar, TextView speedTextView, Button downloadButton) {
        mProgressBar = progressBar;
        mSpeedTextView = speedTextView;
        mDownloadButton = downloadButton;
        if (mDownloadButton != null) {
            mDownloadButton.setOnClickListener(mOnDownloadClickListener);
        }
    }

    /**
     * Rows get rebound to new items, so the old observer is unregistered first. Otherwise the
     * previous download would keep updating these views. A null PackageInfos or state is treated
     * as UNKNOW. versionCode > 0 selects the update-or-launch branch; any other value gives a
     * plain download button.
     */
    public void setData(final BaseAdapter<IItem> adapter, PackageInfos packageInfos, final IItem item,
            int versionCode) {
        mItem = item;
        mPackageInfos = packageInfos;
        mAdapter = adapter;
        if (mDownloadObserver != null) {
            mDownloadObserver.unregister();
            mDownloadObserver = null;
        }

        PackageState state = mPackageInfos != null ? mPackageInfos.getState() : null;
        if (state == null) {
            state = PackageState.UNKNOW;
        }

        final Button downloadButton = mDownloadButton;
        final TextView statusTextView = mSpeedTextView;
        final ProgressBar progressBar = mProgressBar;

        // Clear the previous tag and enabled flag so nothing carries over from the row's last
        // binding.
        downloadButton.setTag(null);
        downloadButton.setEnabled(true);

        // All four downloading states, paused or not, show a Cancel button. Only a known download
        // URI lets updateProgress query the row and start observing it.
        if (state == PackageState.INSTALL_DOWNLOADING || state == PackageState.UPDATE_DOWNLOADING
                || state == PackageState.INSTALL_DOWNLOADING_PAUSED
                || state == PackageState.UPDATE_DOWNLOADING_PAUSED) {
            if (mPackageInfos.getDownloadUri() != null) {
                updateProgress();
            } else {
                ViewUtil.setText(statusTextView, "");
            }

            if (state == PackageState.INSTALL_DOWNLOADING || state == PackageState.UPDATE_DOWNLOADING
                    || state == PackageState.INSTALL_DOWNLOADING_PAUSED
                    || state == PackageState.UPDATE_DOWNLOADING_PAUSED) {
                changeButtonStyleToCancel(downloadButton);
                downloadButton.setText(R.string.btn_cancel);
                downloadButton.setTag(TAG_CANCEL);
            }

        } else {
            // A WAIT state only counts when the downloaded file is still on disk. If it is gone,
            // the stored package info is deleted and the row falls through to the download or
            // update buttons below.
            ViewUtil.setProgress(progressBar, 0);
            if (state == PackageState.UPDATE_WAIT || state == PackageState.INSTALL_WAIT) {
                File downloadedFile = mPackageInfos.getDownloadedFile(mContext.getContentResolver());
                if (downloadedFile == null || !downloadedFile.exists()) {
                    state = PackageState.UNKNOW;
                    mPackageInfos.deletePackageInfo(mContext.getContentResolver(), false);
                }
            }

            if (state == PackageState.UPDATE_WAIT || state == PackageState.INSTALL_WAIT) {
                changeButtonStyleToNormal(downloadButton);
                if (!mIsRingItem) {
                    downloadButton.setText(R.string.btn_install);
                }
                downloadButton.setTag(TAG_INSTALL);
                ViewUtil.setText(statusTextView, "");
            } else if (state == PackageState.INSTALLING || state == PackageState.UPDATING) {
                changeButtonStyleToCancel(downloadButton);
                downloadButton.setText(R.string.btn_installing);
                downloadButton.setEnabled(false);
            } else if (state == PackageState.UNINSTALLING) {
                changeButtonStyleToCancel(downloadButton);
                downloadButton.setText(R.string.btn_uninstalling);
                downloadButton.setEnabled(false);
            } else {
                ViewUtil.setText(statusTextView, "");

                // The item's mVersionCode is compared with the given code. Item 12 and given 10
                // gives Update (patch style if a patch exists). Item 12 and given 12 gives Launch.
                // A Ring's getVersionCode is -1, so it never reaches Update here.
                if (versionCode > 0) {
                    if (getVersionCode() > versionCode) {
                        ViewUtil.setText(downloadButton, R.string.btn_update);
                        if (getPatch() == null) {
                            changeButtonStyleToImport(downloadButton);
                        } else {
                            changeButtonStyleToUpdatePatch(downloadButton);
                        }
                        downloadButton.setTag(TAG_UPDATE);
                    } else {
                        // When the row is this market app itself, the button reads Installed with
                        // cancel styling and no tag, so clicking it does nothing.
                        if (StringUtil.equals(this.getPackageName(), MarketConstants.PACKAGE_NAME)) {
                            ViewUtil.setText(downloadButton, R.string.btn_installed);
                            changeButtonStyleToCancel(downloadButton);
                        } else {
                            ViewUtil.setText(downloadButton, R.string.btn_launch);
                            changeButtonStyleToLaunch(downloadButton);
                            downloadButton.setTag(TAG_LAUNCH);
                        }
                    }
                } else {
                    if (!mIsRingItem) {
                        ViewUtil.setText(downloadButton, R.string.btn_download);
                    }
                    changeButtonStyleToNormal(downloadButton);
                    downloadButton.setTag(TAG_DOWNLOAD);
                }
            }
        }
    }

    private void changeButtonStyleToCancel(Button downloadButton) {
        downloadButton.setBackgroundResource(R.drawable.list_btn_cancel);
        downloadButton
                .setTextColor(mContext.getResources().getColor(R.color.list_btn_cancel_text));
    }

    private void changeButtonStyleToNormal(Button downloadButton) {
        downloadButton.setBackgroundResource(R.drawable.list_btn_normal);
        downloadButton.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
    }

    private void changeButtonStyleToImport(Button downloadButton) {
        downloadButton.setBackgroundResource(R.drawable.list_btn_import);
        downloadButton.setTextColor(mContext.getResources().getColor(R.color.colorImport));
    }

    private void changeButtonStyleToUpdatePatch(Button downloadButton) {
        downloadButton.setBackgroundResource(R.drawable.list_btn_update_patch);
        downloadButton.setTextColor(mContext.getResources().getColor(R.color.list_btn_import_text));
    }

    private void changeButtonStyleToLaunch(Button downloadButton) {
        downloadButton.setBackgroundResource(R.drawable.list_btn_launch);
        downloadButton.setTextColor(mContext.getResources().getColor(R.color.colorLaunch));
    }

    /**
     * Looks up a patch by the item's package name through MarketApplication. setData uses it to
     * pick the update style, and the click listener uses it to choose a patch download.
     */
    public Patch getPatch() {
        MarketApplication application = (MarketApplication) mContext.getApplicationContext();
        return application.getPatch(getPackageName());
    }

    private boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }

        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(
                ':');
        if (accessibilityEnabled >= 1) {
            String settingValue = Settings.Secure.getString(mContext.getApplicationContext()
                    .getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                TextUtils.SimpleStringSplitter splitter = mStringColonSplitter;
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String componentName = splitter.next();
                    if (componentName.equalsIgnoreCase(
                            "com.android.apktouch/com.android.apktouch.ui.util.LiquAccessibilityService")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads one Downloads row through the PackageInfos download URI and shows a percentage. For
     * example, 512 of 2048 bytes gives 25.0, so the bar gets 25 and the text "25.0%". A total of 0
     * or less gives 0. Paused states, 0 and 100 leave the text empty. id stays -1 when the state
     * is not downloading or no row is returned.
     */
    private void updateProgress() {
        PackageInfos packageInfo = mPackageInfos;
        final ProgressBar progressBar = mProgressBar;
        final TextView statusTextView = mSpeedTextView;

        // A null PackageInfos maps to UNKNOW, so the switch skips the query and no observer is
        // created.
        PackageState state = packageInfo == null ? PackageState.UNKNOW : packageInfo.getState();
        int id = -1;
        switch (state) {
            case UPDATE_DOWNLOADING:
            case INSTALL_DOWNLOADING:
            case UPDATE_DOWNLOADING_PAUSED:
            case INSTALL_DOWNLOADING_PAUSED:
                Cursor cursor = mContext.getContentResolver().query(
                        packageInfo.getDownloadUri(), DOWNLOAD_PROJECTION, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        id = cursor.getInt(0);
                        long currentLength = cursor.getLong(1);
                        long totalLength = cursor.getLong(2);

                        double progress = 0;
                        if (totalLength <= 0) {
                            progress = 0;
                        } else {
                            // The 1.0d factor makes the division floating point; the (int) cast
                            // below then truncates, so 99.9 shows as 99 on the bar.
                            progress = currentLength * 100L * 1.0d / totalLength;
                        }

                        ViewUtil.setProgress(progressBar, (int) progress);

                        if (state == PackageState.INSTALL_DOWNLOADING_PAUSED
                                || state == PackageState.UPDATE_DOWNLOADING_PAUSED) {
                            ViewUtil.setText(statusTextView, "");
                        } else if (progress > 0 && progress < 100) {
                            DecimalFormat df = new DecimalFormat("0.0");
                            ViewUtil.setViewVisibility(statusTextView, View.VISIBLE);
                            ViewUtil.setText(statusTextView, df.format(progress) + "%");
                        } else {
                            ViewUtil.setText(statusTextView, "");
                        }
                    }
                    // Closed only inside the null check; a row that fails moveToFirst still gets
                    // its cursor closed.
                    cursor.close();
                }
                break;
            default:
                break;
        }
        Uri downloadUri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        // An observer is created only for a real row id. After that it is replaced only when the
        // URI for this row changes, so repeated progress callbacks reuse the same registration.
        // With no row left it is dropped.
        if (mDownloadObserver == null && id >= 0) {
            mDownloadObserver = new DownloadProgressObserver(mContext, mDownloadHandler,
                    downloadUri);
            mDownloadObserver.register();
        } else if (mDownloadObserver != null && !mDownloadObserver.mDownloadUri.equals(downloadUri)) {
            mDownloadObserver.unregister();
            mDownloadObserver = null;
            if (id >= 0) {
                mDownloadObserver = new DownloadProgressObserver(mContext, mDownloadHandler,
                        downloadUri);
                mDownloadObserver.register();
            }
        }
    }

    /**
     * Static, so it holds the Context, the Handler and the URI it was given rather than the outer
     * row object. Its own change callbacks run on a Handler of the thread that built it.
     */
    private static class DownloadProgressObserver extends ContentObserver {
        private final Context mContext;
        private final Handler mHandler;
        private final Uri mDownloadUri;
        private boolean mHasRegister;

        public DownloadProgressObserver(Context context, Handler handler, Uri downloadUri) {
            super(new Handler());
            mContext = context;
            mHandler = handler;
            mDownloadUri = downloadUri;
        }

        /**
         * Only signals; the handler's updateProgress re-queries the row, so several changes may be
         * folded into one re-read.
         */
        @Override
        public void onChange(boolean selfChange) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS);
            }

        }

        /**
         * mHasRegister prevents a second registration of the same instance. notifyForDescendants
         * is true, so changes under the row URI are reported too.
         */
        private void register() {
            if (mHasRegister) {
                LQLog.logD("download uri " + mDownloadUri + " has register progress observer.");
                return;
            }
            ContentResolver resolver = mContext.getContentResolver();
            resolver.registerContentObserver(mDownloadUri, true, this);
            mHasRegister = true;
            LQLog.logD("register download uri " + mDownloadUri + " progress observer.");
        }

        /**
         * Unregisters whether or not register was called and resets the flag, so the instance
         * could be registered again.
         */
        private void unregister() {
            ContentResolver resolver = mContext.getContentResolver();
            resolver.unregisterContentObserver(this);
            mHasRegister = false;
            LQLog.logD("unregister download uri " + mDownloadUri + " progress observer.");
        }
    }

    private static final int MSG_DOWNLOAD_PROGRESS = 1;
    private static final int MSG_REFRESH = 2;
    /**
     * Runs on the thread that created this object. Every message first marks an App item with
     * isUpdate = true, then either re-reads progress or asks the adapter to redraw its rows.
     */
    @SuppressLint("HandlerLeak")
    private Handler mDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getItem() instanceof App) {
                ((App) getItem()).isUpdate = true;
            }
            switch (msg.what) {
                case MSG_DOWNLOAD_PROGRESS:
                    updateProgress();
                    break;
                case MSG_REFRESH:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Dispatches on the Integer tag set by setData. Except for TAG_DOWNLOAD, which needs an App,
     * the branches go through getItem and the PackageInfos.
     */
    protected View.OnClickListener mOnDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // A ring item is no App: it is neither marked nor opened in the detail screen.
            App item = getItem() instanceof App ? (App) getItem() : null;
            if (item != null) {
                item.isUpdate = true;
            }
            Integer tag = (Integer) view.getTag();
            if (tag == null) {
                return;
            }

            // A Download tag on a Ring item matches none of the branches and does nothing.
            if (tag.intValue() == TAG_DOWNLOAD && item != null) {
                Intent intent = new Intent(mContext, AppDetailActivity.class);
                intent.putExtra("extra_id", item.mId);
                intent.putExtra("extra_title", item.mName);
                intent.putExtra("extra_view_type", VIEW_TYPE_APP);
                intent.putExtra("extra_show_go_home", true);
                intent.putExtra("extra_is_highdown", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else if (tag.intValue() == TAG_UPDATE) {
                MobclickAgent.onEvent(mContext, "install");
                // getDataPackageList is null for anything but an App, so the cast below only runs
                // for App items.
                if (mCheckDataPackage && getDataPackageList() != null
                        && getDataPackageList().size() > 0) {
                    App app = (App) getItem();
                    DataPackageDialog dialog = new DataPackageDialog(mContext);
                    dialog.setApp(app);
                    dialog.setDataPackageList(getDataPackageList());
                    dialog.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Choice 0 is the main APK. A choice n ≥ 1 maps to data package n - 1,
                            // so choice 2 downloads the package at index 1.
                            if (id == 0) {
                                downloadFile(mContext, DOWNLOAD_TYPE_APK,
                                        getDownloadUrl(), getSize());
                            } else {
                                App.DataPackage dataPackage = getDataPackageList().get(id - 1);
                                downloadFile(mContext, DOWNLOAD_TYPE_DATAPACKAGE,
                                        dataPackage.mDownloadUrl, dataPackage.mSize);
                            }
                        }
                    });
                    dialog.show();
                } else if (mCheckPatch && tag.intValue() == TAG_UPDATE && getPatch() != null) {
                    Patch patch = getPatch();
                    downloadFile(view.getContext(), DOWNLOAD_TYPE_PATCH, patch.mDownUrl,
                            patch.mSize);
                } else if (mIsRingItem) {
                    downloadFile(view.getContext(), DOWNLOAD_TYPE_RING, getDownloadUrl(),
                            getSize());
                } else {
                    App app = (App) getItem();
                    // The check runs only when enabled and the server supplied a signature string.
                    // Otherwise the APK download starts at once.
                    if (mCheckSignature && StringUtil.isNotEmpty(app.mSignatures)) {
                        CheckSignaturesTask task = new CheckSignaturesTask(mContext, app);
                        task.execute();
                    } else {
                        downloadFile(view.getContext(), DOWNLOAD_TYPE_APK, getDownloadUrl(),
                                getSize());
                    }
                }
            } else if (tag.intValue() == TAG_PAUSE) {
                if (mPackageInfos != null) {
                    mPackageInfos.pauseDownload(view.getContext());
                    mDownloadHandler.sendEmptyMessage(MSG_REFRESH);
                }
            } else if (tag.intValue() == TAG_RESUME) {
                if (mPackageInfos != null) {
                    mPackageInfos.resumeDownload(view.getContext());
                    mDownloadHandler.sendEmptyMessage(MSG_REFRESH);
                }
            } else if (tag.intValue() == TAG_CANCEL) {
                if (mPackageInfos != null) {
                    mPackageInfos.deleteDownload(view.getContext());
                    mDownloadHandler.sendEmptyMessage(MSG_REFRESH);
                }
            } else if (tag.intValue() == TAG_INSTALL) {
                // Rings are applied by SetRingTask from the downloaded file. Apps get a fresh
                // PackageInfos looked up by package name, and nothing happens if none is stored.
                if (mIsRingItem) {
                    SetRingTask task = new SetRingTask(mContext, (Ring) getItem());
                    task.execute();
                } else {
                    PackageInfos packageInfo = PackageInfos.getPackageInfo(view.getContext()
                            .getContentResolver(), getPackageName());
                    if (packageInfo != null) {
                        GlobalUtil.startAppInstall(view.getContext(), packageInfo);
                    }
                }
            } else if (tag.intValue() == TAG_LAUNCH) {
                GlobalUtil.launchApp(view.getContext(), getPackageName(), getName());
            }
        }
    };

    /**
     * Static; shows a loading dialog, applies the ring file in the background, then dismisses the
     * dialog.
     */
    private static class SetRingTask extends AsyncTask<Void, Void, Integer> {
        private Context mContext;
        private Ring mRing;
        private LoadingDialog mDialog;

        SetRingTask(Context context, Ring ring) {
            mContext = context;
            mRing = ring;
        }

        @Override
        protected void onPreExecute() {
            mDialog = Helper.getLoadingDialog(mContext, false);
            mDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            ContentResolver resolver = mContext.getContentResolver();
            PackageInfos packageInfo = PackageInfos.getPackageInfo(resolver, mRing.mPackageName);
            int ringType = StringUtil.contains(mRing.mPackageName, "sms_ring") ? RingtoneManager.TYPE_NOTIFICATION
                    : RingtoneManager.TYPE_RINGTONE;
            if (packageInfo != null) {
                File downloadFile = packageInfo.getDownloadedFile(resolver);
                if (downloadFile != null && downloadFile.exists()) {
                    if (RingtoneUtil.setRingtone(mContext, downloadFile, mRing.mName, ringType)) {
                        return ringType == RingtoneManager.TYPE_NOTIFICATION ? 1 : 2;
                    } else {
                        return ringType == RingtoneManager.TYPE_NOTIFICATION ? -1 : -2;
                    }
                } else {
                    // The stored record claims a downloaded file that is no longer there, so its
                    // state is reset to UNKNOW and committed. A later setData then shows it as not
                    // downloaded.
                    packageInfo.setState(PackageState.UNKNOW);
                    packageInfo.commitChange(resolver);
                    return ringType == RingtoneManager.TYPE_NOTIFICATION ? -1 : -2;
                }
            } else {
                return ringType == RingtoneManager.TYPE_NOTIFICATION ? -1 : -2;
            }
        }

        protected void onPostExecute(Integer result) {
            if (mDialog != null) {
                mDialog.dismiss();
            }

            // Runs whatever the result, with the ring's download URL.
            AnalysisUtil.analysis(CacheManager.getInstance(mContext), mRing.mDownloadUrl);
        }
    }

    /**
     * Not static, because onPostExecute calls the outer getDownloadUrl, getSize and downloadFile.
     */
    private class CheckSignaturesTask extends AsyncTask<Void, Void, Integer> {
        private Context context;
        private App app;
        private LoadingDialog loadingDialog;

        protected CheckSignaturesTask(Context context, App app) {
            this.context = context;
            this.app = app;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            PackageManager pm = context.getPackageManager();
            String sourceDir = null;
            boolean isSystemApp = false;
            try {
                ApplicationInfo info = pm.getApplicationInfo(app.mPackageName, 0);
                sourceDir = info.sourceDir;
                isSystemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            } catch (Exception e) {
                LQLog.logW(e.getMessage(), e);
            }

            if (StringUtil.isNotEmpty(sourceDir)) {
                try {
                    String signatures = ApkUtil.getSignatures(sourceDir);
                    if (StringUtil.isNotEmpty(signatures)) {
                        if (StringUtil.equals(signatures, app.mSignatures)) {
                            return 1;
                        } else if (isSystemApp) {
                            return 3;
                        } else {
                            return 2;
                        }
                    }
                } catch (Exception e) {
                    LQLog.logW(e.getMessage(), e);
                }
            }

            return 0;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setMessage(R.string.update_toast_signatures_check);
            loadingDialog.show();
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            NormalDialog dialog = null;
            if (status.intValue() == 2) {
                NormalDialog builder = new NormalDialog(context);
                builder.setTitle(R.string.update_dialog_signatures_title);
                String msg = context.getString(R.string.update_dialog_signatures_not_match,
                        app.mName);
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent("liqu.intent.action.SIGNATURES_DOWNLOAD");
                                intent.putExtra("extra_package_name", app.mPackageName);
                                intent.putExtra("extra_data", app);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        });
                builder.setNegativeButton(R.string.btn_cancel, null);
                dialog = builder;
            } else if (status.intValue() == 3) {
                NormalDialog builder = new NormalDialog(context);
                builder.setTitle(R.string.update_dialog_signatures_title);
                String msg = context.getString(R.string.update_dialog_signatures_not_match_system,
                        app.mName);
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.btn_ok, null);
                dialog = builder;
            }

            if (dialog != null) {
                dialog.show();
            } else {
                downloadFile(context, DOWNLOAD_TYPE_APK, getDownloadUrl(), getSize());
            }
        }
    }

    protected IItem getItem() {
        return mItem;
    }

    /**
     * Returns 0 for anything but App or Ring.
     */
    private long getSize() {
        if (getItem() instanceof App) {
            return ((App) getItem()).mSize;
        }
        if (getItem() instanceof Ring) {
            return ((Ring) getItem()).mSize;
        }
        return 0;
    }

    private List<App.DataPackage> getDataPackageList() {
        if (getItem() instanceof App)
            return ((App) getItem()).mDataPackageList;
        else
            return null;
    }

    /**
     * Returns -1 for non-App items, which keeps them out of the update branch of setData whenever
     * the given versionCode is positive.
     */
    public int getVersionCode() {
        if (getItem() instanceof App) {
            return ((App) getItem()).mVersionCode;
        }
        return -1;
    }

    /**
     * Used as the key for patches, installs, launches and stored PackageInfos. Returns null for
     * other item types.
     */
    public String getPackageName() {
        if (getItem() instanceof App) {
            return ((App) getItem()).mPackageName;
        }
        if (getItem() instanceof Ring) {
            return ((Ring) getItem()).mPackageName;
        }
        return null;
    }

    private String getDownloadUrl() {
        if (getItem() instanceof App) {
            return ((App) getItem()).mDownloadUrl;
        }
        if (getItem() instanceof Ring) {
            return ((Ring) getItem()).mDownloadUrl;
        }
        return null;
    }

    private String getName() {
        if (getItem() instanceof App) {
            return ((App) getItem()).mName;
        }
        if (getItem() instanceof Ring) {
            return ((Ring) getItem()).mName;
        }
        return null;
    }

    /**
     * Only Apps carry an icon URL or a version name. For a Ring both are passed to
     * Helper.downloadFile as null.
     */
    private String getIconUrl() {
        if (getItem() instanceof App) {
            return ((App) getItem()).mIconUrl;
        }
        return null;
    }

    private String getVersionName() {
        if (getItem() instanceof App) {
            return ((App) getItem()).mVersionName;
        }
        return null;
    }

    /**
     * Passes the URL and size chosen by the caller along with the item's name, package, icon and
     * version to Helper.downloadFile. An APK download reporting a negative id shows an invalid-APK
     * toast. Any other result marks an App item and redraws the adapter, which must be set by
     * setData before this runs.
     */
    protected void downloadFile(final Context context, int downloadType, String downloadUrl,
            long size) {
        Helper.downloadFile(context, downloadType, downloadUrl, getPackageName(), getName(), size,
                getIconUrl(), getVersionName(), new Helper.OnDownloadFileListener() {
                    @Override
                    public void onDownload(long downloadId, int downloadType) {
                        if (downloadType == DOWNLOAD_TYPE_APK) {
                            if (downloadId >= 0) {
                                if (getItem() instanceof App) {
                                    ((App) getItem()).isUpdate = true;
                                }
                                mAdapter.notifyDataSetChanged();
                            } else {
                                GlobalUtil.shortToast(mContext, R.string.toast_apk_invalid);
                            }
                        } else {
                            if (getItem() instanceof App) {
                                ((App) getItem()).isUpdate = true;
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }
}
