/*
 * Shows one list in two sections: running downloads read live from a cursor that the adapter
 * keeps, and finished downloads rebuilt by a background task. A DataSetObserver on the adapter
 * watches the running count. When that count drops, or when a finish, failed-install or delete
 * broadcast arrives, setupData starts a new task and cancels the previous one. The task fills a
 * private list and a path-to-id map, and onPostExecute copies both, on the main thread, into the
 * fields that the adapter and the delete handlers share.
 */
package com.android.apktouch.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.liqu.market.model.App;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.FileUtil;
import android.liqucn.util.StringUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.ui.adapter.DownloadAdapter;
import com.android.apktouch.ui.dialog.NormalDialog;
import com.android.apktouch.ui.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The download manager: the downloads still running (queued, paused or failed ones too) on top,
 * read live from the download cursor, then the finished downloads whose files still exist. It
 * carries out the cancel and delete requests that the rows broadcast, and downloads a package
 * again when the installer found its file gone.
 */
public class DownloadFragment extends BaseDownloadFragment {

    /** Told the number of finished downloads, as decimal text. */
    public interface RecommendDownLoadNum {
        void onDownLoad(String size);
    }

    /** Every status but successful (8): pending 1, running 2, paused 4, failed 16, queued 32. */
    private static final int STATUS_NOT_SUCCESSFUL = 55;

    /**
     * Actions of the local broadcasts handled by mReceiver, which listens from onCreate until
     * onDestroy, so requests are still handled while the fragment's view is gone.
     */
    private static final String ACTION_DOWNLOAD_CANCEL = "liqu.intent.action.DOWNLOAD_CANCEL";
    private static final String ACTION_DELETE_FILE = "liqu.intent.action.DELETE_FILE";
    private static final String ACTION_DELETE_ALL_FILE = "liqu.intent.action.DELETE_ALL_FILE";
    private static final String ACTION_DOWNLOAD_FINISH = "liqu.intent.action.DOWNLOAD_FINISH";
    private static final String ACTION_APK_PACKAGE_INSTALLED = "liqu.intent.action.APK_PACKAGE_INSTALLED";
    private static final String ACTION_APK_PACKAGE_UNINSTALLED = "liqu.intent.action.APK_PACKAGE_UNINSTALLED";
    private static final String ACTION_APK_PACKAGE_INSTALL_FAIL = "liqu.intent.action.APK_PACKAGE_INSTALL_FAIL";
    private static final String ACTION_REDOWNLOAD = "liqu.intent.action.REDOWNLOAD";

    /**
     * Optional; while it is null the finished count is simply not reported.
     */
    private RecommendDownLoadNum mRecommendListener;

    private DownloadManager mDownloadManager;
    /**
     * Opened in onCreate, read by the adapter, and closed only in onDestroy.
     */
    private Cursor mDownloadingCursor;
    private DownloadAdapter mDownloadAdapter;
    /**
     * The adapter is handed this same list object, so the list is only refilled in place and never
     * reassigned.
     */
    private final List<App> mDownloadedList = new ArrayList<App>();
    /** Download id of each finished file, by absolute path. */
    private final Map<String, Long> mDownloadedIds = new HashMap<String, Long>();
    /**
     * The running count from the previous observer callback, compared with the new count to notice
     * a download leaving the cursor.
     */
    private int mDownloadingCount;
    /**
     * The latest reload. Starting another cancels it, and a cancelled AsyncTask skips
     * onPostExecute, so only the newest result is applied.
     */
    private LoadDownloadedTask mLoadTask;

    public void setRecommendListener(RecommendDownLoadNum listener) {
        mRecommendListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDownloadManager = DownloadManager.getInstance(getActivity());
        // The mask 55 keeps every row that has not succeeded, so a download leaves this cursor
        // once it succeeds or its row is removed.
        mDownloadingCursor = mDownloadManager.query(new DownloadManager.Query()
                .setOnlyIncludeVisibleInDownloadsUi(true)
                .setFilterByStatus(STATUS_NOT_SUCCESSFUL), null);
        mDownloadAdapter = new DownloadAdapter(getActivity(), mDownloadedList);
        mDownloadAdapter.setDownloadingCursor(mDownloadingCursor);
        // Seeds the count so that the first observer callback has a value to compare with.
        setDownloadingCount(mDownloadingCursor.getCount());
        mDownloadAdapter.registerContentObserver();
        mDownloadAdapter.registerDataSetObserver(mDownloadingObserver);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DOWNLOAD_CANCEL);
        filter.addAction(ACTION_DELETE_FILE);
        filter.addAction(ACTION_DELETE_ALL_FILE);
        filter.addAction(ACTION_DOWNLOAD_FINISH);
        filter.addAction(ACTION_APK_PACKAGE_INSTALLED);
        filter.addAction(ACTION_APK_PACKAGE_UNINSTALLED);
        filter.addAction(ACTION_APK_PACKAGE_INSTALL_FAIL);
        filter.addAction(ACTION_REDOWNLOAD);
        getLocalBroadcastManager().registerReceiver(mReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View contentView) {
        super.setupViews(inflater, contentView);
        getListView().setAdapter(mDownloadAdapter);
        // Nothing is paged here, so the footer shows no spinner.
        getListView().performLoadFinish(true);
        ((TextView) getEmptyView()).setText(R.string.download_empty);
        changeLoadingViewState(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until here because setupData reads getActivity().
        setupData();
    }

    @Override
    protected void setupData() {
        // cancel(false) does not interrupt the worker; the running loop sees isCancelled() at its
        // next row and stops.
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
        }
        // The application context stays usable in the background even if the activity is destroyed
        // in the middle of a load.
        mLoadTask = new LoadDownloadedTask(getActivity().getApplicationContext());
        mLoadTask.execute();
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first, so no broadcast can start a reload during teardown, and
        // the observers are removed before the cursor they watch is closed.
        getLocalBroadcastManager().unregisterReceiver(mReceiver);
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
        }
        mDownloadAdapter.unregisterDataSetObserver(mDownloadingObserver);
        mDownloadAdapter.unregisterContentObserver();
        mDownloadingCursor.close();
        super.onDestroy();
    }

    /**
     * Section 0 holds the running downloads, section 1 the finished ones after them.
     */
    private void setDownloadingCount(int count) {
        // Example: 3 running downloads give sections starting at 0 and 3 with hasDownloading true;
        // 0 gives both sections starting at 0 and hasDownloading false.
        mDownloadingCount = count;
        mDownloadAdapter.setHasDownloading(count > 0);
        mDownloadAdapter.setSectionPositions(0, count);
    }

    /**
     * Shows the list, or the empty page when there is neither a running nor a finished download.
     */
    private void updateViewState() {
        // The observer or a finished task can arrive before onCreateView or after the view is
        // destroyed.
        if (getView() == null) {
            return;
        }
        if (mDownloadAdapter.getCount() == 0) {
            changeEmptyViewState(false);
        } else {
            changeLoadingViewState(true);
        }
    }

    /**
     * Runs after the downloading cursor was re-read. A download that left the cursor may have
     * finished, so the finished list is read again.
     */
    private final DataSetObserver mDownloadingObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int count = mDownloadAdapter.getDownloadingCount();
            // Example: 2 running before and 1 now means a row left the cursor, so the finished
            // section is read again; going from 2 to 3 only refreshes the view state.
            boolean fewer = count < mDownloadingCount;
            setDownloadingCount(count);
            // isAdded guards setupData, which calls getActivity() and would throw if the fragment
            // were detached.
            if (fewer && isAdded()) {
                setupData();
            } else {
                updateViewState();
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_DOWNLOAD_CANCEL.equals(action)) {
                // Drops a running download with its partial file and its package record.
                mDownloadManager.remove(intent.getLongExtra("extra_id", -1));
            } else if (ACTION_DELETE_FILE.equals(action)) {
                // The file is deleted at once, then the list is rebuilt from the download rows
                // that still have files.
                deleteDownloaded(intent.getStringExtra("extra_file"));
                setupData();
            } else if (ACTION_DELETE_ALL_FILE.equals(action)) {
                confirmDeleteAll();
            } else if (ACTION_DOWNLOAD_FINISH.equals(action)
                    || ACTION_APK_PACKAGE_INSTALL_FAIL.equals(action)) {
                // Both actions rebuild the finished section from the download rows.
                setupData();
            } else if (ACTION_REDOWNLOAD.equals(action)) {
                // Uses the fields that the last reload stored for that package.
                redownload(intent.getStringExtra("packagename"));
            } else {
                // Installs and uninstalls change the rows' install/launch buttons.
                mDownloadAdapter.notifyDataSetChanged();
            }
        }
    };

    /** Deletes a finished download: its row, its package record and its file. */
    private void deleteDownloaded(String path) {
        // Keys are the absolute paths the task stored. A path missing from the map still has its
        // file deleted, but no record is removed.
        Long downloadId = mDownloadedIds.get(path);
        if (downloadId != null) {
            mDownloadManager.remove(downloadId);
        }
        new File(path).delete();
    }

    /** Downloads a finished row's package again, as the row held it (its file was gone). */
    private void redownload(String packageName) {
        // The first finished row with that package wins; with no match nothing is downloaded.
        for (App app : mDownloadedList) {
            if (StringUtil.equals(app.mPackageName, packageName)) {
                Helper.downloadFile(getActivity(), app.mType, app.mDownloadUrl, app.mPackageName,
                        app.mName, app.mSize, app.mIconUrl, app.mVersionName, null);
                return;
            }
        }
    }

    private void confirmDeleteAll() {
        NormalDialog dialog = new NormalDialog(getActivity());
        dialog.setTitle(R.string.manage_apk_dialog_delete_all_title);
        dialog.setMessage(R.string.manage_apk_dialog_delete_all_message);
        dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each finished row is deleted through its absolute path, which matches the id map
                // keys, and a single reload follows.
                for (App app : new ArrayList<App>(mDownloadedList)) {
                    deleteDownloaded(app.mFilePath);
                }
                setupData();
            }
        });
        dialog.setNegativeButton(R.string.btn_no, null);
        dialog.show();
    }

    /**
     * Reads the finished downloads off the main thread: each successful download row whose file
     * still exists, described from the APK where it is one.
     */
    private class LoadDownloadedTask extends AsyncTask<Void, Void, List<App>> {

        private final Context mContext;
        /**
         * Filled on the worker thread and copied into mDownloadedIds only in onPostExecute, so the
         * shared map is touched only on the main thread.
         */
        private final Map<String, Long> mIds = new HashMap<String, Long>();

        LoadDownloadedTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<App> doInBackground(Void... params) {
            List<App> list = new ArrayList<App>();
            // A cursor separate from the running one, opened and closed within this call.
            Cursor cursor = mDownloadManager.query(new DownloadManager.Query()
                    .setOnlyIncludeVisibleInDownloadsUi(true)
                    .setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL), null);
            try {
                // A missing column throws here, and the finally block still closes the cursor.
                int idIndex = cursor.getColumnIndexOrThrow("_id");
                int titleIndex = cursor.getColumnIndexOrThrow("title");
                int iconIndex = cursor.getColumnIndexOrThrow("description");
                int dataIndex = cursor.getColumnIndexOrThrow("_data");
                int packageIndex = cursor.getColumnIndexOrThrow("package_name");
                int uriIndex = cursor.getColumnIndexOrThrow("uri");
                int typeIndex = cursor.getColumnIndexOrThrow("download_type");
                // A cancelled run stops early, and its partial list never reaches onPostExecute.
                while (cursor.moveToNext() && !isCancelled()) {
                    long id = cursor.getLong(idIndex);
                    String path = cursor.getString(dataIndex);
                    File file = new File(StringUtil.makeSafe(path));
                    // Rows whose file was deleted outside this screen drop out of the list, but
                    // their download records stay.
                    if (!file.exists()) {
                        continue;
                    }
                    App app = ApkUtil.getApkFileInfo(mContext, file);
                    if (app == null) {
                        // Not an APK (a data package): described from the download row.
                        app = new App();
                        app.mSizeText = FileUtil.formatFileSize(file.length());
                    }
                    // Values parsed from the APK win; the download row only fills a name or
                    // package that is empty.
                    if (StringUtil.isEmpty(app.mName)) {
                        app.mName = cursor.getString(titleIndex);
                    }
                    if (StringUtil.isEmpty(app.mPackageName)) {
                        app.mPackageName = cursor.getString(packageIndex);
                    }
                    // These four values always come from the row, even for an APK; redownload
                    // relies on the URL and the type.
                    app.mIconUrl = cursor.getString(iconIndex);
                    app.mDownloadUrl = cursor.getString(uriIndex);
                    app.mType = cursor.getInt(typeIndex);
                    // The absolute path is the key shared by mIds, deleteDownloaded and
                    // confirmDeleteAll.
                    app.mFilePath = file.getAbsolutePath();
                    list.add(app);
                    // If two rows point to the same file, the later id replaces the earlier one.
                    mIds.put(app.mFilePath, id);
                }
            } finally {
                cursor.close();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<App> result) {
            // A detached fragment drops the result, and the previous list stays.
            if (!isAdded()) {
                return;
            }
            // Refilled in place because the adapter holds this very list.
            mDownloadedList.clear();
            mDownloadedList.addAll(result);
            mDownloadedIds.clear();
            mDownloadedIds.putAll(mIds);
            mDownloadAdapter.setHasDownloaded(!mDownloadedList.isEmpty());
            mDownloadAdapter.notifyDataSetChanged();
            updateViewState();
            if (mRecommendListener != null) {
                // Example: 3 finished rows send "3".
                mRecommendListener.onDownLoad(String.valueOf(mDownloadedList.size()));
            }
        }
    }
}
