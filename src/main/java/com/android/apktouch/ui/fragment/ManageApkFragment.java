/*
 * Finds APK and related files on the device, lists them sorted by name, date or size, and lets the
 * user delete one entry or all of them. On activity creation it restores a cached list (minus
 * entries whose files are gone), shows it, and starts LoadThread to scan storage. The scan merges
 * batches into mTmpList under its lock and posts a sorted copy to mManagerHandler, which replaces
 * the contents of mAppList, the list given to the adapter. Deletions arrive as local broadcasts or
 * from deleteAll and go through deleteFile, which also drops the entry from mTmpList. onDestroy
 * interrupts the scan and caches mTmpList in the application for the next visit.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.util.ApkUtil;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.FileUtil;
import android.liqucn.util.HanziToPinyin;
import android.liqucn.util.LQLog;
import android.liqucn.util.SafeHandler;
import android.liqucn.util.StringUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.MarketConstants;
import com.android.apktouch.R;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.ui.activity.ManageApkActivity;
import com.android.apktouch.ui.adapter.ManageApkAdapter;
import com.android.apktouch.ui.dialog.NormalDialog;
import com.android.apktouch.ui.util.ComparatorFactory;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.util.GlobalUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * mTmpList holds every entry found so far and is shared with the scan thread; mAppList is the
 * main-thread copy that the adapter shows.
 */
@SuppressLint("InflateParams")
public class ManageApkFragment extends BaseListFragment {

    /**
     * These four values are compared against the menu index passed to onMoreOperateClick, so 0
     * means delete mode and 1 to 3 select a sort order.
     */
    private static final int DELETE_BUNDLE = 0;
    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_DATE = 2;
    private static final int SORT_BY_SIZE = 3;

    /**
     * Sent to the same handler as MSG_LOADED (1) and MSG_LOAD_COMPLETE (2), so it must stay
     * distinct from both.
     */
    private static final int APK_LOADING = 4;

    /**
     * Application-wide cache key, for example "ManageApkFragment.LIST", used to store the scan
     * result in onDestroy and read it back in setupAppData.
     */
    private static final String KEY_LIST = ManageApkFragment.class.getSimpleName() + ".LIST";

    private BaseAdapter<IItem> mAdapter;

    /**
     * Displayed entries, changed only on the main thread and always as a sorted copy of mTmpList.
     */
    private List<IItem> mAppList;
    /**
     * Master set of found entries, written by the scan thread, deleteFile and the cache restore;
     * each access locks the list itself.
     */
    private List<IItem> mTmpList;

    private Button mDeleteAllButton;

    /**
     * True when a non-empty cached list was restored; the scan then keeps mTmpList and skips
     * entries whose path it already holds instead of clearing it.
     */
    private boolean mHasDataMode;

    /**
     * At most one scan per fragment instance; setupAppData starts it only when this is null.
     */
    private LoadThread mLoadThread;

    private HanziToPinyin mHanziToPinyin;

    /**
     * Name order is ascending; date and size orders are created descending in onCreate.
     */
    private Comparator<App> mNameComparator;
    private Comparator<App> mDateComparator;
    private Comparator<App> mSizeComparator;

    private final int MSG_LOADED = 1;
    private final int MSG_LOAD_COMPLETE = 2;
    /**
     * Files ending in "patch" found in the download folder; deleteFile removes those whose name
     * contains the deleted package name.
     */
    private List<File> patchFileList;
    private ProgressBar progressBar;
    private TextView textView;

    /**
     * Progress animation state: time counts APK_LOADING messages and progress advances once every
     * third one, capped by each message's ceiling.
     */
    private int time = 0;
    private int progress = 0;

    /**
     * Date order (newest first) until the user picks another one.
     */
    private int mSortBy = SORT_BY_DATE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lists are created before the adapter, since the adapter is built on mAppList.
        mAppList = new ArrayList<IItem>();
        mTmpList = new ArrayList<IItem>();
        patchFileList = new ArrayList<File>();
        mAdapter = new ManageApkAdapter(getActivity(), mAppList);
        mNameComparator = ComparatorFactory.createComparator(ComparatorFactory.ORDER_MANAGE_BY_NAME);
        // Date and size sort newest and largest first.
        mDateComparator = ComparatorFactory.createComparator(ComparatorFactory.ORDER_MANAGE_BY_DATE, ComparatorFactory.SORT_ORDER_DESC);
        mSizeComparator = ComparatorFactory.createComparator(ComparatorFactory.ORDER_MANAGE_BY_SIZE, ComparatorFactory.SORT_ORDER_DESC);

        mHanziToPinyin = HanziToPinyin.getInstance();

        // Registered here and unregistered in onDestroy, so deletions are handled while the
        // fragment exists, not only while it is visible.
        registerIntentReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scan checks isInterrupted between files, so it stops at its next check rather than
        // at once.
        if (mLoadThread != null) {
            if (mLoadThread.isAlive()) {
                mLoadThread.interrupt();
            }
            mLoadThread = null;
        }
        // An empty list is not stored, so the cache from an earlier visit stays as it was.
        if (mTmpList.size() > 0) {
            MarketApplication.getInstance().putData(KEY_LIST, mTmpList);
        }
        unregisterIntentReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are redrawn on return, since install state may have changed while the fragment was
        // hidden.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Paired with onPageEnd in onPause for page analytics.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    private void registerIntentReceivers() {
        IntentFilter packageFilter = new IntentFilter();
        // Install and uninstall only trigger a redraw; a DELETE_FILE broadcast removes a file and
        // rebuilds the list.
        packageFilter.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
        packageFilter.addAction("liqu.intent.action.APK_PACKAGE_UNINSTALLED");
        packageFilter.addAction("liqu.intent.action.DOWNLOAD_FINISH");
        packageFilter.addAction("liqu.intent.action.DELETE_FILE");
        // LocalBroadcastManager delivers on the main thread, so the receiver may touch views and
        // mAppList directly.
        getLocalBroadcastManager().registerReceiver(mApplicationsReceiver, packageFilter);
    }

    private void unregisterIntentReceivers() {
        getLocalBroadcastManager().unregisterReceiver(mApplicationsReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_manage_apk_list, null);
        setupViews(inflater, layout);
        return layout;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        // The spacer header is added with isSelectable false, so it cannot be clicked as a list
        // row.
        getListView().addHeaderView(inflater.inflate(R.layout.include_list_space, null), null, false);
        getListView().setAdapter(mAdapter);
        getListView().performLoadFinish(true);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_manageApk);
        textView = (TextView) rootView.findViewById(R.id.text_apk_manage);

        mDeleteAllButton = (Button) rootView.findViewById(R.id.manage_button);
        mDeleteAllButton.setText(R.string.manage_apk_button_delete_all);
        // Deleting everything needs confirmation; only the positive button calls deleteAll.
        mDeleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NormalDialog dialog = new NormalDialog(getActivity());
                dialog.setTitle(R.string.manage_apk_dialog_delete_all_title);
                dialog.setMessage(R.string.manage_apk_dialog_delete_all_message);
                dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAll();
                    }
                });
                dialog.setNegativeButton(R.string.btn_no, null);
                dialog.show();
            }
        });
        ((TextView) getEmptyView()).setText(R.string.manage_apk_empty);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loading state is switched back by the handler when MSG_LOADED arrives.
        changeLoadingViewState(false);
        setupAppData();
    }

    private void setupAppData() {
        // The cache was stored by onDestroy of an earlier instance; entries can point to files
        // deleted since then, hence removeNotExists.
        @SuppressWarnings("unchecked") List<IItem> cacheList = (List<IItem>) MarketApplication.getInstance()
                .getData(KEY_LIST);
        // When nothing is cached, mTmpList is still empty, so mHasDataMode becomes false below.
        if (cacheList != null && cacheList.size() > 0) {
            removeNotExists(cacheList);
            synchronized (mTmpList) {
                mTmpList.clear();
                mTmpList.addAll(cacheList);
            }
        }
        // Cached entries are shown at once, before the scan posts anything.
        if (mTmpList.size() > 0) {
            mHasDataMode = true;
            synchronized (mAppList) {
                mAppList.clear();
            }
            setupList(mAppList, mTmpList);
            if (mAppList.size() > 0) {
                ((ManageApkActivity) getActivity()).changeTitleCount(mAppList.size());
                // No list in msg.obj, so the handler only redraws and updates the delete-all
                // total.
                mManagerHandler.sendEmptyMessage(MSG_LOADED);
            }
        } else {
            mHasDataMode = false;
        }

        // A thread left from an earlier call is not restarted; if it has finished, the handler
        // just refreshes from the current lists.
        if (mLoadThread == null) {
            try {
                mLoadThread = new LoadThread();
                mLoadThread.start();
            } catch (Exception ex) {
                LQLog.logE(ex.getMessage(), ex);
            }
        } else if (!mLoadThread.isAlive()) {
            mManagerHandler.sendEmptyMessage(MSG_LOADED);
        }
    }

    /**
     * Each item is cast to App, so the list must hold only App entries.
     */
    private void removeNotExists(List<IItem> list) {
        synchronized (list) {
            Iterator<IItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                App entry = (App) iterator.next();
                File file = new File(entry.mFilePath);
                // Entries whose file no longer exists are dropped; File.exists is false for a
                // missing path.
                if (!file.exists()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Sorts the source in place by the current order, then appends it to target. Target is not
     * cleared here, so callers clear it or pass a new list. An empty source leaves target
     * untouched. The source (mTmpList) is locked, as everywhere the scan thread and the main
     * thread share it.
     */
    private void setupList(List<IItem> target, List<IItem> list) {
        synchronized (list) {
            if (list.size() > 0) {
                sort(list);
                target.addAll(list);
            }
        }
    }

    /**
     * Runs on the main thread; the scan thread talks to the UI only through messages sent here.
     */
    private SafeHandler mManagerHandler = new SafeHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOADED) {
                // Every MSG_LOADED ends the loading state, whether it carries a list or not.
                changeLoadingViewState(true);

                // A list in obj is always a fresh sorted copy built by setupList, so the main
                // thread never reads mTmpList here.
                List<IItem> list = (List<IItem>) msg.obj;
                if (list != null) {
                    synchronized (mAppList) {
                        mAppList.clear();
                        mAppList.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }
                    ((ManageApkActivity) getActivity()).changeTitleCount(mAppList.size());
                } else {
                    mAdapter.notifyDataSetChanged();
                }

                // The button label shows the total size of the listed files in parentheses after
                // its text.
                mDeleteAllButton.setText(
                        getString(R.string.manage_apk_button_delete_all) + "(" + Helper.getTotalSizeFormatText(mAppList)
                                + ")");
            } else if (msg.what == MSG_LOAD_COMPLETE) {
                // Sent once at the end of the scan; the empty view is changed only if the scan
                // found nothing to show.
                if (mAppList.isEmpty()) {
                    changeEmptyViewState(false);
                }
            } else if (msg.what == APK_LOADING) {
                // Progress views replace the delete button while a scan is running.
                textView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                mDeleteAllButton.setVisibility(View.GONE);

                textView.setText("正在扫描  " + msg.obj.toString());
                // The bar moves one step per three messages but never past the ceiling in arg1:
                // with progress at 10 and ceiling 10, the next step makes it 11, which is reset to
                // 10 without being drawn.
                time++;
                if (time % 3 == 0) {
                    progress++;
                }
                // Ceilings rise through the scan stages, so progress only catches up to each
                // stage's value.
                if (progress <= msg.arg1) {
                    progressBar.setProgress(progress);
                } else {
                    progress = msg.arg1;
                }
                // Ceiling 100 is the final message from the scan; it restores the delete button
                // and hides the progress views.
                if (msg.arg1 == 100) {
                    Toast.makeText(getActivity().getApplicationContext(), "扫描完成", Toast.LENGTH_SHORT).show();
                    mDeleteAllButton.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    };

    private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The action is never null here, since only actions in the filter reach this receiver.
            if (action.equals("liqu.intent.action.DOWNLOAD_FINISH")) {
                // finished downloads need no refresh here
            } else if (action.equals("liqu.intent.action.DELETE_FILE")) {
                // Extras name the file to delete and its package; the package can be empty.
                String file = intent.getStringExtra("extra_file");
                String packageName = intent.getStringExtra("extra_package_name");
                // The returned size is the file length read before deletion, or 0 if it did not
                // exist.
                long size = deleteFile(file, packageName);
                GlobalUtil.shortToast(getActivity(), getResources()
                        .getString(R.string.manage_apk_toast_space_free, FileUtil.formatFileSize(size)));
                // A sorted copy of mTmpList after the removal replaces the displayed list through
                // the handler.
                List<IItem> list = new ArrayList<IItem>();
                setupList(list, mTmpList);
                mManagerHandler.obtainMessage(MSG_LOADED, list).sendToTarget();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Both delegates cast mAdapter, which onCreate always makes a ManageApkAdapter.
     */
    public boolean isDeleteMode() {
        return ((ManageApkAdapter) mAdapter).isDeleteMode();
    }

    public void setDeleteMode(boolean deleteMode) {
        ((ManageApkAdapter) mAdapter).setDeleteMode(deleteMode);
    }

    /**
     * Reflects the displayed list, not entries still being merged by the scan.
     */
    public boolean isEmpty() {
        return mAppList.isEmpty();
    }

    /**
     * Index 0 switches the adapter to delete mode; any other index becomes the sort order, and one
     * outside 1 to 3 leaves lists unsorted by sort.
     */
    public void onMoreOperateClick(int which) {
        if (which == DELETE_BUNDLE) {
            ((ManageApkAdapter) mAdapter).setDeleteMode(true);
        } else {
            // Switched back at the end of this method once the re-sorted list is in place.
            changeLoadingViewState(false);
            mSortBy = which;
            synchronized (mTmpList) {
                sort(mTmpList);
            }

            synchronized (mAppList) {
                mAppList.clear();
            }
            setupList(mAppList, mTmpList);
            // mTmpList may hold a scan batch not shown yet, so the count can change here.
            mAdapter.notifyDataSetChanged();

            // Empty message so the handler also updates the delete-all total and the title count
            // path is skipped.
            mManagerHandler.sendEmptyMessage(MSG_LOADED);
            changeLoadingViewState(true);
        }
    }

    /**
     * Nothing to delete and no dialog shown when the list is empty.
     */
    public void deleteAll() {
        if (mAppList.size() == 0) {
            return;
        }

        // Measured before deletion because the files and entries are gone afterwards.
        final String totalSize = Helper.getTotalSizeFormatText(mAppList);
        // Copied here on the main thread, where scan results replace mAppList's contents.
        final List<IItem> items = new ArrayList<IItem>(mAppList);
        // File deletion and provider updates run off the main thread, with a blocking loading
        // dialog meanwhile.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                GlobalUtil.showLoadingDialog(getActivity(), getFragmentManager(), false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Each deleteFile also removes its entry from mTmpList under its lock.
                for (IItem item : items) {
                    App entry = (App) item;
                    deleteFile(entry.mFilePath, entry.mPackageName);
                }
                // Whatever remains in mTmpList, such as entries the scan added meanwhile, becomes
                // the new displayed list.
                List<IItem> list = new ArrayList<IItem>();
                setupList(list, mTmpList);
                mManagerHandler.obtainMessage(MSG_LOADED, list).sendToTarget();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after doInBackground, so the toast shows the total
                // measured before deletion.
                GlobalUtil.dismissLoadingDialog(getFragmentManager());
                GlobalUtil.shortToast(getActivity(),
                        getResources().getString(R.string.manage_apk_toast_space_free, totalSize));
                changeEmptyViewState(false);
            }
        }.execute();
    }

    /**
     * Called from the main thread by the receiver and from the background task by deleteAll; the
     * shared list it changes is locked in removeFromList.
     */
    private long deleteFile(String file, String packageName) {
        // 从  /data/data中删除
        if (StringUtil.isNotEmpty(packageName)
                && (file.startsWith("/data/data") || file.indexOf(MarketConstants.PATH_ROOT) != -1)) {
            // The stored package record is removed only when its downloaded file is this same
            // absolute path, so a record for another copy of the package is kept.
            ContentResolver resolver = getActivity().getContentResolver();
            PackageInfos packageInfos = PackageInfos.getPackageInfo(resolver, packageName);
            if (packageInfos != null) {
                File pkgInfoFile = packageInfos.getDownloadedFile(resolver);
                if (pkgInfoFile != null && pkgInfoFile.getAbsolutePath()
                        .equals(new File(file).getAbsolutePath())) {
                    packageInfos.deletePackageInfo(resolver, false);
                }
            }
        }
        // Read before delete, since File.length returns 0 for a path that no longer exists.
        long size = new File(file).length();
        try {
            // The result of delete is not checked; the entry is removed from mTmpList either way.
            new File(file).delete();
            // Patch files are matched by name containing packageName and deleted from the download
            // folder under external storage.
            if (patchFileList != null && patchFileList.size() > 0) {
                for (int i = 0; i < patchFileList.size(); i++) {
                    if (patchFileList.get(i).getName().contains(packageName)) {
                        File filePatch = new File(Environment.getExternalStorageDirectory(),
                                "/LiQuMarketTouch/Download/" + patchFileList.get(i).getName());
                        filePatch.delete();
                    }
                }
            }
        } catch (Exception e) {
            LQLog.logW(e.toString());
        }
        // Removes the entry even when the file could not be deleted, so it disappears from the
        // next displayed list.
        removeFromList(mTmpList, file);
        return size;
    }

    /**
     * Stops at the first entry with this exact path, so a duplicate path would leave one entry
     * behind.
     */
    private void removeFromList(List<IItem> list, String file) {
        synchronized (list) {
            Iterator<IItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                App entry = (App) iterator.next();
                if (entry.mFilePath.equals(file)) {
                    iterator.remove();
                    return;
                }
            }
        }
    }

    /**
     * Raw type lets the same call sort List<IItem> with App comparators; every element must be an
     * App.
     */
    private void sort(@SuppressWarnings("rawtypes") List list) {
        if (mSortBy == SORT_BY_NAME) {
            sortByName(list);
        } else if (mSortBy == SORT_BY_DATE) {
            sortByDate(list);
        } else if (mSortBy == SORT_BY_SIZE) {
            sortBySize(list);
        }
    }

    /**
     * Collections.sort is stable, so entries that compare equal keep their previous order.
     */
    private void sortByName(List<App> list) {
        Collections.sort(list, mNameComparator);
    }

    private void sortByDate(List<App> list) {
        Collections.sort(list, mDateComparator);
    }

    private void sortBySize(List<App> list) {
        Collections.sort(list, mSizeComparator);
    }

    /**
     * Returns null once the fragment is detached; callers skip null entries.
     */
    private App getApkFileInfo(File file) {
        FragmentActivity activity = getActivity();
        // The scan thread can outlive the activity until it sees the interrupt.
        if (activity == null) {
            return null;
        }
        // When the file cannot be read as a package, an entry is built from file name, size, date
        // and path alone.
        App entry = ApkUtil.getApkFileInfo(activity, file);
        if (entry == null) {
            entry = new App();
            entry.mName = file.getName();
            entry.mSize = file.length();
            entry.mSizeText = FileUtil.formatFileSize(entry.mSize);
            entry.mDate = file.lastModified();
            entry.mFilePath = file.getAbsolutePath();
        }
        // Every entry gets a sort key derived from its display name, including the fallback ones.
        entry.mSortKey = mHanziToPinyin.convert2SortKey(entry.mName);
        return entry;
    }

    /**
     * Drops from src each entry whose path already appears in target; the cost grows with the
     * product of both sizes.
     */
    private void removeSameApk(List<IItem> src, List<IItem> target) {
        Iterator<IItem> iterator = src.iterator();
        while (iterator.hasNext()) {
            App srcEntry = (App) iterator.next();
            String filePath = srcEntry.mFilePath;
            for (IItem item : target) {
                if (((App) item).mFilePath.equals(filePath)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * mAdapter is returned as the base class's ArrayAdapter type.
     */
    @Override
    public ArrayAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Builds an APK_LOADING message with the path in obj and the stage ceiling in arg1.
     */
    private void setProgress(String text, int ceiling) {
        Message message = mManagerHandler.obtainMessage();
        message.arg1 = ceiling;
        message.obj = text;
        message.what = APK_LOADING;

        // The final message is delayed one second, so the last scanned path stays on screen
        // briefly before the views hide.
        if (ceiling >= 100) {
            mManagerHandler.sendMessageDelayed(message, 1000);
        } else {
            mManagerHandler.sendMessage(message);
        }
    }

    /**
     * Scans in this order: the app files directory (top level only), the download folder (.apk at
     * its top level, then .bin recursively), the rest of the market root, the top level of
     * external storage, and finally every collected subdirectory (the download folder's among
     * them) recursively. Each stage passes a fixed progress ceiling: 5, 10, 20, 40, 50, 60, 90,
     * then 100. The isInterrupted checks between files let onDestroy stop the scan.
     */
    private class LoadThread extends Thread {

        @Override
        public void run() {
            // Local batch of new entries; refreshDisplay always leaves it empty.
            List<IItem> list = new ArrayList<IItem>();

            // Top-level entries of the app's private files directory are scanned first.
            File systemDir = getActivity().getFilesDir();

            for (File file : systemDir.listFiles()) {
                setProgress(file.getPath(), 5);
                if (file.isFile() && file.getName().endsWith(".apk")) {
                    if (isInterrupted()) {
                        return;
                    }
                    App entry = getApkFileInfo(file);
                    if (entry != null) {
                        list.add(entry);
                    }
                }
            }

            if (isInterrupted()) {
                return;
            }

            // Without cached data, mTmpList is reset here; entries from the files directory are
            // still in the local list and are merged later.
            if (!mHasDataMode) {
                synchronized (mTmpList) {
                    mTmpList.clear();
                }
            }

            File rootDir = new File(MarketConstants.PATH_ROOT);
            if (rootDir.exists()) {
                File liquDownDir = new File(Environment.getExternalStorageDirectory(),
                        "/LiQuMarketTouch/Download");

                // Top level only: its subfolders join the recursive pass at the end.
                for (File file : FileUtil.getFiles(liquDownDir, ".apk", false)) {
                    setProgress(file.getPath(), 10);
                    if (isInterrupted()) {
                        return;
                    }

                    App entry = getApkFileInfo(file);
                    if (entry != null) {
                        list.add(entry);
                        // A batch is posted after every fourth new entry, for example the 4th and
                        // 8th, because refreshDisplay empties the list each time.
                        if (list.size() % 4 == 0) {
                            refreshDisplay(list);
                        }
                    }
                }

                for (File file : FileUtil.getFiles(liquDownDir, ".bin", true)) {
                    setProgress(file.getPath(), 20);
                    if (isInterrupted()) {
                        return;
                    }

                    App entry = getApkFileInfo(file);
                    if (entry != null) {
                        list.add(entry);
                        if (list.size() % 4 == 0) {
                            refreshDisplay(list);
                        }
                    }
                }

                // Posts any entries left over from the download folder.
                if (list.size() > 0) {
                    refreshDisplay(list);
                }

                File[] files = rootDir.listFiles();
                // This local time shadows the progress counter field and only measures the market
                // root stage.
                long time = System.currentTimeMillis();
                for (File file : files) {
                    setProgress(file.getPath(), 40);
                    if (isInterrupted()) {
                        return;
                    }

                    // The download folder is skipped because its .apk and .bin files were
                    // collected above or are collected below.
                    if (!file.equals(liquDownDir)) {
                        if (file.isFile()) {
                            if (file.getName().endsWith(".apk")) {
                                App entry = getApkFileInfo(file);
                                if (entry != null) {
                                    list.add(entry);
                                }
                            }
                        } else {
                            for (File apkFile : FileUtil.getFiles(file, ".apk", true)) {
                                App entry = getApkFileInfo(apkFile);
                                if (entry != null) {
                                    list.add(entry);
                                }
                            }
                        }
                    }
                }

                // A refresh here is posted only if the stage took over three seconds; otherwise
                // the flush below posts the entries.
                if (list.size() > 0 && System.currentTimeMillis() - time > 3 * 1000) {
                    refreshDisplay(list);
                }

            }

            // Entries collected so far are posted before scanning external storage.
            if (isInterrupted()) {
                return;
            }

            if (list.size() > 0) {
                refreshDisplay(list);
            }

            // Directories found at the top of external storage and in the download folder, scanned
            // recursively at the end.
            List<File> dirs = new ArrayList<File>();
            if (GlobalUtil.isExternalMediaMounted()) {
                File[] files = Environment.getExternalStorageDirectory().listFiles();
                for (File file : files) {
                    setProgress(file.getPath(), 50);
                    if (isInterrupted()) {
                        return;
                    }
                    if (file.isFile()) {
                        if (file.getName().endsWith(".apk")) {
                            App entry = getApkFileInfo(file);
                            if (entry != null) {
                                list.add(entry);
                            }
                        }
                    } else {
                        dirs.add(file);
                    }
                }
                // The market root was scanned above, so it is taken out by path equality and not
                // scanned again.
                dirs.remove(rootDir);

                if (isInterrupted()) {
                    return;
                }
            }

            if (GlobalUtil.isExternalMediaMounted()) {
                if (rootDir.exists()) {
                    File liquDownDir = new File(Environment.getExternalStorageDirectory(),
                            "/LiQuMarketTouch/Download");
                    LQLog.logE("ManageApkFragment:liquDownDir=" + liquDownDir);
                    // listFiles returns null for a missing folder, which would otherwise fail the
                    // loop.
                    if (liquDownDir.listFiles() != null && liquDownDir.exists()) {
                        for (File file : liquDownDir.listFiles()) {
                            setProgress(file.getPath(), 60);
                            if (isInterrupted()) {
                                return;
                            }
                            if (file.isFile()) {
                                // Patch files are only remembered for deleteFile; they are never
                                // listed.
                                if (file.getName().endsWith("patch")) {
                                    patchFileList.add(file);
                                }
                            } else {
                                dirs.add(file);
                            }
                        }
                    }
                    dirs.remove(rootDir);
                    if (isInterrupted()) {
                        return;
                    }
                }

                // Each collected directory is scanned recursively for .apk files, posting a batch
                // after any directory that added entries.
                Iterator<File> iterator = dirs.iterator();
                while (iterator.hasNext()) {
                    File dir = iterator.next();

                    setProgress(dir.getPath(), 90); // 扫描文件夹
                    if (isInterrupted()) {
                        return;
                    }
                    // Marks whether this directory added anything, so empty folders post nothing.
                    boolean refresh = false;
                    for (File file : FileUtil.getFiles(dir, ".apk", true)) {
                        setProgress(file.getPath(), 90);
                        if (isInterrupted()) {
                            return;
                        }
                        App entry = getApkFileInfo(file);
                        if (entry != null) {
                            list.add(entry);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        refreshDisplay(list);
                    }
                }
                // Files from the top level of external storage are still held in list when no
                // directory above triggered a refresh.
                if (list.size() > 0) {
                    refreshDisplay(list);
                }
                // The completion messages are sent only when external storage is mounted.
                setProgress("扫描完成", 100);
                // Sent without delay, so it reaches the handler before the delayed ceiling-100
                // message.
                mManagerHandler.sendEmptyMessage(MSG_LOAD_COMPLETE);
            }
        }

        /**
         * Merges a batch into mTmpList and posts a sorted copy for display, all under the mTmpList
         * lock so deletions and sorting on the main thread cannot interleave.
         */
        private void refreshDisplay(List<IItem> list) {
            synchronized (mTmpList) {
                // With restored data, entries whose path is already known are dropped, so a cached
                // file is not listed twice.
                if (mHasDataMode) {
                    removeSameApk(list, mTmpList);
                }
                if (list.size() > 0) {
                    mTmpList.addAll(list);
                    list.clear();
                    // A new list is posted so the handler never holds a reference to mTmpList.
                    List<IItem> tmp = new ArrayList<IItem>();
                    setupList(tmp, mTmpList);
                    mManagerHandler.obtainMessage(MSG_LOADED, tmp).sendToTarget();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the analytics page opened in onResume.
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }
}
