/*
 * Drives the download button of a list row from the state of the bound item's package. setData
 * picks the button's text, style, enabled flag and command tag from the PackageState and the
 * installed version code. For a download that is running or paused, updateProgress reads the byte
 * counts from the download row and keeps one DownloadProgressObserver on that row. The observer
 * posts MSG_DOWNLOAD_PROGRESS to mDownloadHandler, which calls updateProgress again. setViews must
 * run before setData, because setData uses the button directly. A click always opens the detail
 * screen, whatever tag setData set.
 */
package com.android.apktouch.business;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.Patch;
import android.liqu.market.model.Ring;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.MarketConstants;
import com.android.apktouch.R;
import com.android.apktouch.download.Downloads;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.provider.PackageState;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.ui.util.UIConstants;
import com.android.apktouch.ui.view.TextProgressBar;
import com.android.apktouch.util.GlobalUtil;

import java.io.File;
import java.util.List;

/**
 * 处理列表页下载按钮的提示显示.
 * 
 */
public class GridDownloadButtonBusiness {

    private Context mContext;

    private BaseAdapter<IItem> mAdapter;

    private IItem mItem;

    /**
     * The package-state snapshot for the bound item. updateProgress reads its state and download
     * URI each time it runs.
     */
    private PackageInfos mPackageInfos;

    private TextProgressBar mSpeedTextView;

    /**
     * At most one observer exists at a time. setData drops the old one when the bound item
     * changes, and updateProgress replaces it when the download row changes or drops it when the
     * row is gone.
     */
    private DownloadProgressObserver mDownloadObserver;

    private static final int MSG_DOWNLOAD_PROGRESS = 1;
    private static final int MSG_REFRESH = 2;

    public static final int VIEW_TYPE_APP = 1;

    /**
     * Built on the thread that constructs this object, so the progress reads and button updates
     * that it triggers run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mDownloadHandler = new Handler() {
        public void handleMessage(Message msg) {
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

    public GridDownloadButtonBusiness(Context context) {
        mContext = context;
    }

    /**
     * Attaches the click listener once for the button. setData and updateProgress then use this
     * button without a null check.
     */
    public void setViews(TextProgressBar speedTextView) {
        mSpeedTextView = speedTextView;

        if (mSpeedTextView != null) {
            mSpeedTextView.setOnClickListener(mOnDownloadClickListener);
        }
    }

    /**
     * Each call clears the tag and re-enables the button before choosing a state, so nothing set
     * for an earlier item carries over.
     */
    public void setData(BaseAdapter<IItem> adapter, PackageInfos packageInfos, IItem item, int installedVersionCode) {
        mItem = item;
        mPackageInfos = packageInfos;
        mAdapter = adapter;

        // An observer still tied to the previous item's download would keep calling updateProgress
        // after the rebind, so it is released first.
        if (mDownloadObserver != null) {
            mDownloadObserver.unregister();
            mDownloadObserver = null;
        }
        PackageState state = null;
        if (packageInfos != null) {
            state = packageInfos.getState();
        }
        // A null PackageInfos or a null state is handled as UNKNOW, which leads to the
        // installed-version check or the plain download button.
        if (state == null) {
            state = PackageState.UNKNOW;
        }

        final TextProgressBar button = mSpeedTextView;
        button.setTag(null);
        button.setEnabled(true);

        // Downloading or paused: a cancel button whose progress fill shows the download. The early
        // return stops the branches below from restyling it.
        if (state == PackageState.INSTALL_DOWNLOADING || state == PackageState.UPDATE_DOWNLOADING
                || state == PackageState.INSTALL_DOWNLOADING_PAUSED
                || state == PackageState.UPDATE_DOWNLOADING_PAUSED) {

            if (state == PackageState.INSTALL_DOWNLOADING || state == PackageState.UPDATE_DOWNLOADING
                    || state == PackageState.INSTALL_DOWNLOADING_PAUSED
                    || state == PackageState.UPDATE_DOWNLOADING_PAUSED) {
                changeButtonStyleToCancel(button);
                button.setText(R.string.btn_cancel);
                button.setTag(UIConstants.CMD_DOWNLOAD_CANCEL);
            }

            // After the cancel style, which resets the progress to 0. updateProgress also registers
            // the observer that keeps the progress current while the download runs.
            if (packageInfos.getDownloadUri() != null) {
                updateProgress();
            }
            return;
        } else if (state == PackageState.UPDATE_WAIT || state == PackageState.INSTALL_WAIT) {
            // A WAIT state means the package was downloaded and is waiting to be installed. That
            // holds only if the downloaded file still exists.
            File apkFile = packageInfos.getDownloadedFile(mContext.getContentResolver());
            boolean hasFile = (apkFile != null && apkFile.exists());

            // 安装包已不存在时清除记录, 按未下载处理
            if (!hasFile) {
                state = PackageState.UNKNOW;
                packageInfos.deletePackageInfo(mContext.getContentResolver(), false);
            }
        }

        // The state may have been reset to UNKNOW just above, so the install button appears only
        // when the file is really there.
        if (state == PackageState.UPDATE_WAIT || state == PackageState.INSTALL_WAIT) {
            changeButtonStyleToNormal(button);
            button.setText(R.string.btn_install);
            button.setTag(UIConstants.CMD_INSTALL);
        } else if (state == PackageState.INSTALLING || state == PackageState.UPDATING) {
            changeButtonStyleToCancel(button);
            button.setText(R.string.btn_installing);
            button.setEnabled(false);
        } else if (state == PackageState.UNINSTALLING) {
            changeButtonStyleToCancel(button);
            button.setText(R.string.btn_uninstalling);
            button.setEnabled(false);
        } else if (installedVersionCode > 0) {
            int versionCode = getVersionCode();
            if (versionCode > installedVersionCode) {

                button.setText(R.string.btn_update);
                // The update style depends on whether the application holds a patch for this
                // package name.
                if (getPatch() == null) {
                    changeButtonStyleToImport(button);
                } else {
                    changeButtonStyleToUpdatePatch(button);
                }
                button.setTag(UIConstants.CMD_UPDATE);
            } else if (StringUtil.equals(getPackageName(), MarketConstants.PACKAGE_NAME)) {
                button.setText(R.string.btn_installed);
                changeButtonStyleToCancel(button);
            } else {
                button.setText(R.string.btn_launch);
                changeButtonStyleToLaunch(button);
                button.setTag(UIConstants.CMD_LAUNCH);
            }
        } else {
            changeButtonStyleToNormal(button);
            button.setTag(UIConstants.CMD_DOWNLOAD_START);
            // The not-installed case reads mItem as an App and shows its size text as the label.
            // An item of any other type fails the cast here.
            button.setText(((App) mItem).mSizeText);
        }

    }

    /**
     * Each style helper first resets the progress to 0, so a fill left over from an earlier item's
     * download never shows under a new label.
     */
    private void changeButtonStyleToCancel(TextProgressBar bar) {
        bar.setProgress(0);
        bar.setBackgroundResource(R.drawable.list_btn_cancel);
        bar.setTextColor(mContext.getResources().getColor(R.color.list_btn_cancel_text));
    }

    private void changeButtonStyleToNormal(TextProgressBar bar) {
        bar.setProgress(0);
        bar.setBackgroundResource(R.drawable.list_btn_normal);
        bar.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
    }

    private void changeButtonStyleToImport(TextProgressBar bar) {
        bar.setProgress(0);
        bar.setBackgroundResource(R.drawable.list_btn_import);
        bar.setTextColor(mContext.getResources().getColor(R.color.colorImport));
    }

    private void changeButtonStyleToUpdatePatch(TextProgressBar bar) {
        bar.setProgress(0);
        bar.setBackgroundResource(R.drawable.list_btn_update_patch);
        bar.setTextColor(mContext.getResources().getColor(R.color.list_btn_import_text));
    }

    private void changeButtonStyleToLaunch(TextProgressBar bar) {
        bar.setProgress(0);
        bar.setBackgroundResource(R.drawable.list_btn_launch);
        bar.setTextColor(mContext.getResources().getColor(R.color.colorLaunch));
    }

    /**
     * Looks up the patch by package name in the application object. A null result means there is
     * no patch.
     */
    public Patch getPatch() {
        return ((MarketApplication) mContext.getApplicationContext()).getPatch(getPackageName());
    }

    /**
     * The column order fixes the indices used in updateProgress: 0 is the id, 1 the current bytes
     * and 2 the total bytes.
     */
    private static final String[] DOWNLOAD_PROJECTION = new String[] { "_id",
            "current_bytes", "total_bytes" };

    /**
     * Refreshes the progress fill from the download row, and then adds, swaps or drops the
     * observer to match that row. It runs from setData and again on each MSG_DOWNLOAD_PROGRESS.
     */
    private void updateProgress() {
        PackageInfos pi = mPackageInfos;
        TextProgressBar bar = mSpeedTextView;
        PackageState state = pi == null ? PackageState.UNKNOW : pi.getState();
        int id = -1;
        switch (state) {
            case INSTALL_DOWNLOADING:
            case UPDATE_DOWNLOADING:
            case INSTALL_DOWNLOADING_PAUSED:
            case UPDATE_DOWNLOADING_PAUSED: {
                // pi is non-null here, because a null pi gives UNKNOW and never reaches these
                // cases.
                Cursor c = mContext.getContentResolver().query(pi.getDownloadUri(), DOWNLOAD_PROJECTION, null, null,
                        null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        id = c.getInt(0);
                        long currentBytes = c.getLong(1);
                        long totalBytes = c.getLong(2);
                        int progress = 0;
                        if (totalBytes > 0) {
                            // Multiplies before dividing in long arithmetic. For example,
                            // 3,500,000 of 10,000,000 bytes gives 35. A total of 0 or less leaves
                            // the progress at 0 instead of dividing by zero.
                            progress = (int) (currentBytes * 100 / totalBytes);
                        }
                        bar.setProgress(progress);

                        // Gray text keeps the label readable over the progress fill while the
                        // download is shown.
                        bar.setTextColor(Color.GRAY);
                    }
                    c.close();
                }
                break;
            }
            default:
                break;
        }

        // id stays -1 when the state is not a download or no row is found. A new observer is only
        // created for a found row, and an existing one is swapped only when the URI differs, so
        // repeated calls keep a single registration. With no row left the observer is dropped.
        Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        if (mDownloadObserver == null && id >= 0) {
            mDownloadObserver = new DownloadProgressObserver(mContext, mDownloadHandler, uri);
            mDownloadObserver.register();
        } else if (mDownloadObserver != null) {
            if (!mDownloadObserver.mDownloadUri.equals(uri)) {
                mDownloadObserver.unregister();
                mDownloadObserver = null;
                if (id >= 0) {
                    mDownloadObserver = new DownloadProgressObserver(mContext, mDownloadHandler, uri);
                    mDownloadObserver.register();
                }
            }
        }
    }

    /**
     * Ignores the command tag and opens the detail screen for the bound item, which it reads as an
     * App. The extras name the item, its title and the view type.
     */
    protected View.OnClickListener mOnDownloadClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            App app = (App) getItem();

            Intent intent = new Intent(mContext, AppDetailActivity.class);

            intent.putExtra("extra_id", app.mId);
            intent.putExtra("extra_title", app.mName);
            intent.putExtra("extra_view_type", VIEW_TYPE_APP);
            intent.putExtra("extra_show_go_home", true);

            intent.putExtra("extra_is_highdown", true);

            // NEW_TASK lets startActivity work when mContext is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    protected IItem getItem() {
        return mItem;
    }

    /**
     * This getter and the ones below read fields from App or Ring items and fall back to 0, -1 or
     * null for any other item type.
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

        if (getItem() instanceof App) {
            return ((App) getItem()).mDataPackageList;
        }

        return null;
    }

    /**
     * Non-App items give -1. Since setData checks this only when installedVersionCode is above 0,
     * -1 is never greater, and such items never get the update button.
     */
    public int getVersionCode() {
        if (getItem() instanceof App) {
            return ((App) getItem()).mVersionCode;
        }
        return -1;
    }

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
     * For download type 0, a negative id shows the invalid-apk toast instead of refreshing. Any
     * other type refreshes the list whatever the id.
     */
    protected void downloadFile(Context context, final int downloadType, String url, final long size) {
        // Passes the bound item's metadata to the helper. The callback uses mAdapter, so setData
        // must have bound an adapter first.
        Helper.downloadFile(context, downloadType, url, getPackageName(), getName(), size, getIconUrl(),
                getVersionName(), new Helper.OnDownloadFileListener() {

                    @Override
                    public void onDownload(long id, int type) {
                        if (type == 0) {
                            if (id >= 0) {
                                mAdapter.notifyDataSetChanged();
                            } else {
                                GlobalUtil.shortToast(mContext, R.string.toast_apk_invalid);
                            }
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Watches one download row URI and does no work in onChange itself. It only posts a message,
     * so updateProgress runs through the owner's handler.
     */
    private static class DownloadProgressObserver extends ContentObserver {
        private final Context mContext;
        private final Handler mHandler;
        private final Uri mDownloadUri;
        /**
         * Stops register from adding the same observer to the resolver twice. unregister clears it
         * without checking it.
         */
        private boolean mHasRegister;

        private void unregister() {
            mContext.getContentResolver().unregisterContentObserver(this);
            mHasRegister = false;
            LQLog.logD("unregister download uri " + mDownloadUri + " progress observer.");
        }

        private void register() {
            if (!mHasRegister) {
                mContext.getContentResolver().registerContentObserver(mDownloadUri, true, this);
                mHasRegister = true;
                LQLog.logD("register download uri " + mDownloadUri + " progress observer.");
            } else {
                LQLog.logD("download uri " + mDownloadUri + " has register progress observer.");
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            final Handler handler = mHandler;
            if (handler != null) {
                handler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS);
            }
        }

        public DownloadProgressObserver(final Context context, final Handler handler, Uri downloadUri) {
            // The Handler given to super decides which thread onChange runs on. mHandler decides
            // where the progress work runs.
            super(new Handler());

            mContext = context;
            mHandler = handler;
            mDownloadUri = downloadUri;
        }
    }

}
