/*
 * Reacts to download, package-change and in-app install/uninstall broadcasts and keeps the
 * PackageInfos records in the content provider in step with them. A finished download has its
 * status and file path read, its record advanced, and may then be installed. installPackage sends
 * each file down one of three paths by download type: the data-package unzip screen, a patch
 * merge, or an apk install. An apk is installed through a root shell task or the system installer
 * screen, and handleInstallResult removes records and files when the file is missing or invalid,
 * or after a success. The handlers share the Settings flags, the "open_root" preference and the
 * static Helper.updateList.
 */
package com.android.apktouch.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.liqu.market.model.App;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.model.Push;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.DeviceUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.PreferenceManager;
import android.liqucn.util.StringUtil;
import android.liqucn.util.codec.MD5;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.MarketConstants;
import com.android.apktouch.R;
import com.android.apktouch.Settings;
import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.download.Downloads;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.provider.PackageState;
import com.android.apktouch.ui.activity.UpdateActivity;
import com.android.apktouch.ui.util.AnalysisUtil;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.util.GlobalUtil;
import com.android.apktouch.util.SoundManager;
import com.android.apktouch.util.Utils;
import com.liqucn.android.download.Helpers;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

/**
 * 接收下载完成广播
 */
public class LiquReceiver extends BroadcastReceiver {

    /**
     * Result codes given to handleInstallResult, which only looks at these three values.
     */
    private static final int INSTALL_SUCCESS = 1;
    private static final int INSTALL_ERROR_FILE_NOT_EXIST = 2;
    private static final int INSTALL_ERROR_FILE_INVALID = 3;

    private static List<Uri> uris = new ArrayList<Uri>();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        LQLog.logD("receive broadcast:" + action);
        if (action.equals("liqu.intent.action.DOWNLOAD_COMPLETED")) {
            // 下载完成
            Uri uri = intent.getData();
            if (uri != null) {
                ContentResolver resolver = context.getContentResolver();
                // Reads only the status and file path columns of the download row the broadcast
                // points to.
                Cursor cursor = resolver.query(uri, new String[] {
                        "status", "_data"
                }, null, null, null);
                if (cursor != null) {
                    // With an empty cursor, state stays -1 and filePath stays null, so the
                    // non-empty path test sends the download to the failure branch.
                    int state = -1;
                    String filePath = null;
                    if (cursor.moveToFirst()) {
                        state = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                        filePath = cursor.getString(cursor
                                .getColumnIndexOrThrow("_data"));
                    }
                    cursor.close();
                    // The market's own record is found through the download uri. When there is
                    // none, the method returns before the DOWNLOAD_FINISH broadcast at the end of
                    // this branch.
                    PackageInfos pi = PackageInfos.getPackageInfoByDownload(resolver, uri);
                    if (pi == null) {// 无对应的下载记录，则不处理
                        return;
                    }
                    if (Downloads.isStatusSuccess(state) && StringUtil.isNotEmpty(filePath)) {
                        if (Settings.getInstance(context).isDownloadCompletePlaySound()) {
                            // 下载完成后播放声音
                            SoundManager.getInstance().playDownloadCompleteSound(context);
                        }
                        if (pi.toNextState() == null) {// 无法切换到下一个状态
                            // 下载时状态已经从安装切换到暂停状态，为避免下载完成后进入安装状态后无法再次触发下载，此处将状态重置为等待安装状态
                            if (pi.getState() == PackageState.INSTALL_DOWNLOADING_PAUSED) {
                                pi.setState(PackageState.INSTALL_WAIT);
                            } else if (pi.getState() == PackageState.UPDATE_DOWNLOADING_PAUSED) {
                                pi.setState(PackageState.UPDATE_WAIT);
                            }
                        }
                        // The state change is committed before any install starts, so the install
                        // code and any listeners read the advanced state.
                        pi.commitChange(resolver);

                        //判断该应用是否在黑名单中
                        boolean isInAutoUpdate = false;
                        // Checks whether the package is in the auto-update table. The loop keeps
                        // going after a match, but the flag only ever becomes true.
                        DatabaseHelper databaseHelper = new DatabaseHelper(context);
                        List<IgnoreUpdate> autoUpdateList = databaseHelper.getAllAutoUpdate();
                        for (int i = 0; i < autoUpdateList.size(); i++) {
                            if (pi.getPackageName().equals(autoUpdateList.get(i).mPackageName)) {
                                isInAutoUpdate = true;
                            }
                        }

                        // Three outcomes follow. Auto-install is on and the package is not in the
                        // table: install, probing root first if the preference allows. Otherwise,
                        // with root install on: install silently. Otherwise: no install.
                        if (Settings.getInstance(context).isDownloadCompleteStartInstall() && !isInAutoUpdate) {
                            // 是否可以获取root权限
                            if (PreferenceManager.getInstance(context).getSharedBoolean(
                                    "open_root", true)) {
                                // Copied into a final local so the anonymous task below can
                                // capture it.
                                final String path = filePath;
                                new AsyncTask<Void, Void, Boolean>() {

                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        boolean accessGiven = false;
                                        // Asking for access can block while root permission is
                                        // negotiated, so it runs off the main thread. An exception
                                        // counts as no access.
                                        if (RootTools.isRootAvailable()) {
                                            try {
                                                accessGiven = RootTools.isAccessGiven();
                                            } catch (Exception e) {
                                                accessGiven = false;
                                            }
                                        }
                                        return accessGiven;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        // The probe can only switch root install on; a refusal
                                        // leaves the earlier setting as it was.
                                        if (result) {
                                            Settings.getInstance(context)
                                                    .setRootAutoInstallUninstall(true);
                                        }
                                        PreferenceManager
                                                .getInstance(context)
                                                .putSharedBoolean("open_root", false);
                                        // Installs whatever the probe returned. Because this runs
                                        // after the setting is written, installApkPackage sees the
                                        // new root choice.
                                        installPackage(context,pi,path);
                                    };
                                }.execute();
                            } else {
                               installPackage(context,pi,filePath);
                            }
                        } else if (Settings.getInstance(context).isRootAutoInstallUninstall()) {
                            installPackage(context,pi,filePath);
                        }
                        // 下载成功
                        Intent mIntent = new Intent("liqu.intent.action.DOWNLOAD_SUCCESS");
                        mIntent.setPackage("extra_package_name");
                        mIntent.putExtra("extra_package_name", pi.getPackageName());
                        mIntent.putExtra("extra_file", filePath);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                        Uri downloadUri = pi.getDownloadUri();
                        if (downloadUri != null) {
                            AnalysisUtil.analysisDownloadSuccess(pi.getPackageName(), downloadUri, pi.getDownloadtime());
                        }

                    } else {// 下载失败
                        // Any failed status, or a missing file path, moves the record to its
                        // failed state.
                        pi.toFailedState();
                        pi.commitChange(resolver);
                        Uri downloadUri = pi.getDownloadUri();
                        if (downloadUri != null) {
                            AnalysisUtil.analysisDownloadFailure(pi.getPackageName(), downloadUri);
                        }
                    }
                    LQLog.logD(
                            "download total time of " + pi.getDownloadtime() + " ms.");
                }

                // 下载完成
                Intent mIntent = new Intent("liqu.intent.action.DOWNLOAD_FINISH");
                mIntent.setPackage("extra_package_name");
                LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {//安装完毕，数据同步
            Uri packageNameUri = intent.getData();
            // A package broadcast carries a package: uri. For "package:com.example.app", the
            // scheme-specific part is "com.example.app".
            String packageName = packageNameUri.getEncodedSchemeSpecificPart();
            List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("installover", "1"));
            params.add(new BasicNameValuePair("packageName",packageName));
            System.out.println("安装成功");
            
            PackageInfos pi = PackageInfos.getPackageInfo(
                    context.getContentResolver(), packageName);
            if (pi != null) {
                // The record is marked installed before the broadcast, so receivers of
                // APK_PACKAGE_INSTALLED see the new state.
                pi.setState(PackageState.INSTALLED);
                pi.commitChange(context.getContentResolver());
            }
            Intent mIntent = new Intent("liqu.intent.action.APK_PACKAGE_INSTALLED");
            mIntent.putExtra("extra_package_name", packageName);
            LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);

            // Removes the installed package from the shared list of pending updates and broadcasts
            // the new count, for example 3 pending become 2.
            if (Helper.updateList != null && Helper.updateList.size() > 0) {
                for (int i = 0; i < Helper.updateList.size(); i++) {
                    if (packageName.equals(((App) Helper.updateList.get(i)).mPackageName)) {
                        Helper.updateList.remove(i);
                        Helper.sendUpdateNumChangeBroadcast(
                                LocalBroadcastManager
                                        .getInstance(context),
                                Helper.updateList.size());
                    }
                }
            }

            if (pi != null) {
                // Successful installs go through the same cleanup as root and patch installs: the
                // record is removed, and the apk too if the setting asks for it.
                handleInstallResult(context, INSTALL_SUCCESS, pi, null);
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {//卸载完成，数据同步
            Uri packageNameUri = intent.getData();
            // Same package: uri handling as in the install branch.
            String packageName = packageNameUri.getEncodedSchemeSpecificPart();
            Intent mIntent = new Intent("liqu.intent.action.APK_PACKAGE_UNINSTALLED");
            mIntent.putExtra("extra_package_name", packageName);
            LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
            PackageInfos pi = PackageInfos.getPackageInfo(
                    context.getContentResolver(), packageName);
            if (pi != null) {
                ContentResolver resolver = context.getContentResolver();
                PackageState state = pi.getState();
                // A running download is left alone. An update download turns into a plain install
                // download, because the old version is now gone.
                if (state != null && PackageInfos.isStatusDownloading(state)) {
                    // 正在下载，不处理卸载状态
                    if (state == PackageState.UPDATE_DOWNLOADING) {
                        pi.setState(PackageState.INSTALL_DOWNLOADING);
                    }
                } else {
                    File downloadedFile = pi.getDownloadedFile(resolver);
                    // When the downloaded apk is still on disk, the record goes back to a waiting
                    // state instead of being dropped. It becomes UPDATE_WAIT if the app had been
                    // updated, and INSTALL_WAIT otherwise.
                    if (downloadedFile != null && downloadedFile.exists()) {
                        // 是否为更新状态
                        PackageState pis = pi.getState();
                        if (pis != null && pis == PackageState.UPDATED) {
                            // 更新后卸载了
                            pi.setState(PackageState.UPDATE_WAIT);
                        } else {// 文件存在，设置为待安装状态
                            pi.setState(PackageState.INSTALL_WAIT);
                        }
                    } else {// 文件不存在，设置为未安装状态
                        // With no file left, the record is marked uninstalled and deleted. The
                        // false argument leaves any downloaded content in place.
                        pi.setState(PackageState.UNINSTALLED);
                        // 删除下载记录
                        pi.deletePackageInfo(resolver, false);
                    }
                }
                pi.commitChange(resolver);
            }
        } else if (action.equals("liqu.intent.action.ASYNC_INSTALL")) {
            // Accepts either a record uri in the data field or a bare file path extra. In the path
            // case no record is passed, so installPackage treats the file as a plain apk.
            Uri packageNameUri = intent.getData();
            if (packageNameUri != null) {
                PackageInfos pi = PackageInfos.getPackageInfo(
                        context.getContentResolver(), packageNameUri);
                if (pi != null) {
                    installPackage(context,pi,null);
                }
            } else {
                String filePath = intent.getStringExtra("extra_file");
                if (!TextUtils.isEmpty(filePath)) {
                    installPackage(context,null,filePath);
                }
            }
        } else if (action.equals("liqu.intent.action.ASYNC_UNINSTALL")) {
            // Only a non-empty package name starts an uninstall.
            String packageName = intent.getStringExtra("extra_package_name");
            if (StringUtil.isNotEmpty(packageName)) {
                uninstallPackage(context, packageName);
            }
        } else if (action.equals("liqu.intent.action.UPDATE_NOTIFICATION_OPEN")) {
            Intent mIntent = new Intent(context, UpdateActivity.class);
            // A receiver context has no activity task of its own, so the new-task flag is needed
            // to start an activity.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
            // 标记为通知启动
            MarketApplication.getInstance().putData("extra_from_notification", true);
        } else if (action.equals("liqu.intent.action.PUSH")) {
            // The push payload is a serialized Push. Only the "news" type is handled here; it
            // opens this market app and marks the launch as coming from a notification.
            Push push = (Push) intent.getSerializableExtra("data");
            if (StringUtil.equals(push.mType, "news")) {
                GlobalUtil.launchApp(context, MarketConstants.PACKAGE_NAME, context.getString(R.string.app_name));
                // 标记为通知启动
                MarketApplication.getInstance().putData("extra_from_notification", true);
            }
        }
    }

    /**
     * 通知安装包进行安装处理
     * 包含数据包，补丁包，安装包三种情况
     *
     * @param context
     * @param packageInfo 通过应用下载得到的情报信息，若是自定义处理是空的
     * @param pathName    apk在手机的路径名
     */
    private void installPackage(Context context, PackageInfos packageInfo, String pathName) {
        // Precondition: either pathName is non-empty or packageInfo is non-null, because the
        // record's downloaded file is used only when no path is given.
        File packageFile = null;
        if (TextUtils.isEmpty(pathName)) {
            packageFile = packageInfo.getDownloadedFile(context.getContentResolver());
        } else {
            packageFile = new File(pathName);
        }
        // A missing file is reported as NOT_EXIST. For a known record this deletes the record and
        // asks listeners to download it again.
        if (packageFile == null || !packageFile.exists()) {
            handleInstallResult(context, INSTALL_ERROR_FILE_NOT_EXIST, packageInfo, null);
            return;
        }
        // Without a record the download type is unknown, so the file is always treated as a plain
        // apk.
        if (packageInfo == null) {
            installApkPackage(context, packageInfo, packageFile);
        } else {
            // Download type 1 is a data package, 2 a patch, 3 an older patch format that is only
            // reset to INSTALL_WAIT, and any other value a normal apk.
            if (packageInfo.getDownloadType() == 1) {// 数据包，跳转到解压页面
                installDataPackage(context, packageInfo, packageFile);
            } else if (packageInfo.getDownloadType() == 2) {// 补丁包，提取补丁包信息
                installPatchPackage(context, packageInfo, packageFile);
            } else if (packageInfo.getDownloadType() == 3) {// 旧版本的补丁包，置为等待安装状态
                packageInfo.setState(PackageState.INSTALL_WAIT);
                packageInfo.commitChange(context.getContentResolver());
            } else {// 普通安装包，执行安装
                installApkPackage(context,packageInfo,packageFile);
            }
        }
    }

    private void installDataPackage(Context context, PackageInfos packageInfo, File packageFile) {
        // Hands the file and package name to the unzip screen. No record state changes here.
        GlobalUtil.startDataPackageUnzipActivity(context, packageFile.getAbsolutePath(), packageInfo.getPackageName());
    }

    private void installPatchPackage(Context context, PackageInfos packageInfo, File packageFile) {
        // Patch metadata comes first from the application's in-memory cache and then from the
        // database. The database lookup happens only when the cache has nothing.
        MarketApplication application = (MarketApplication) context.getApplicationContext();
        Patch patch = null;
        if (application != null) {
            patch = application.getPatch(packageInfo.getPackageName());
        }
        if (patch == null) {
            // 从数据库中提取补丁包信息
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            patch = dbHelper.getPatch(packageInfo.getPackageName());
        }
        // Without metadata the MD5 cannot be checked, so the patch is reported invalid and the
        // record and download are deleted.
        if (patch == null) {// 补丁信息不存在
            handleInstallResult(context, INSTALL_ERROR_FILE_INVALID, packageInfo, null);
        } else {
            if (packageInfo == null) {
                packageInfo = getPackageInfosOrCreate(context, packageFile);
            }
            if (packageInfo != null) {
                Intent mIntent = new Intent("liqu.intent.action.APK_INSTALLING");
                LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
            }
            // The task keeps a reference to this receiver so it can call installApkPackage or
            // handleInstallResult once the merge is done.
            new PatchInstallTask(context, this, packageInfo, packageFile, patch).execute();
        }
    }
    private void installApkPackage(Context context, PackageInfos packageInfo,File packageFile) {
        // The "fromliqu" flag is written before validation, so it is set even when the apk turns
        // out to be invalid.
        Utils.getInstance(context).save("fromliqu", true);
        // The apk is validated before either install path, so neither the root shell nor the
        // installer screen gets a broken file.
        if (ApkUtil.isApkFileAvailable(context, packageFile.getAbsolutePath())) {// apk有效，执行安装操作
            if (Settings.getInstance(context).isRootAutoInstallUninstall()) {
                if (packageInfo == null) {
                    // When the install came from a bare file path, a record is found or created
                    // from the apk's own package name and label, so its state can be tracked.
                    packageInfo = getPackageInfosOrCreate(context, packageFile);
                }
                if (packageInfo != null) {
                    // Marked INSTALLING before the shell runs. SystemInstallTask resets it to
                    // INSTALL_WAIT on failure, and the PACKAGE_ADDED branch sets INSTALLED on
                    // success.
                    packageInfo.setState(PackageState.INSTALLING);
                    packageInfo.commitChange(context.getContentResolver());
                    Intent mIntent = new Intent(
                            "liqu.intent.action.APK_INSTALLING");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                }
                new SystemInstallTask(context, packageInfo, packageFile).execute();
            } else {
                if (packageInfo != null) {
                    Intent mIntent = new Intent(
                            "liqu.intent.action.APK_INSTALLING");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                }
                // Without root, the system installer screen takes over and the record state is
                // left unchanged here.
                GlobalUtil.startApkInstallActivity(context, packageFile);
            }
        } else {// apk文件损坏
            if (packageInfo != null) {
                Map<String, String> map = new HashMap<String, String>();
                // The SDK version is sent with the invalid-apk report.
                map.put("sdk_version", DeviceUtil.getSDKVersion());
                AnalysisUtil.analysis(packageInfo.getPackageName(), packageInfo.getDownloadUri(), AnalysisUtil.STATUS_APK_INVALID, map);
            }
            LQLog.logE(this.getClass().getName() + "Run Here file=" + packageFile);
            // An invalid apk deletes the download and the record and shows a toast.
            handleInstallResult(context, INSTALL_ERROR_FILE_INVALID, packageInfo, packageFile);
        }
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("downover", "1"));
        if (packageInfo != null) {
            params.add(new BasicNameValuePair("packageName",
                    packageInfo.getPackageName()));
        } else {
            params.add(new BasicNameValuePair("packageName",""));
        }
        System.out.println("下载完成");
    }
    /**
     * 调用静默卸载
     */
    private void uninstallPackage(Context context, String packageName) {
        // With root install on, a record is made to exist and marked UNINSTALLING before the shell
        // runs. The PACKAGE_REMOVED branch later sets its final state.
        if (Settings.getInstance(context).isRootAutoInstallUninstall()) {
            PackageInfos pi = PackageInfos.getPackageInfo(
                    context.getContentResolver(), packageName);
            if (pi == null) {
                // A record is created for apps the market never downloaded, using the installed
                // app's label.
                pi = PackageInfos.createNew(context.getContentResolver(),
                        packageName,
                        StringUtil.makeSafe(ApkUtil.getInstalledAppName(context, packageName)));
            }
            if (pi != null) {
                pi.setState(PackageState.UNINSTALLING);
                pi.commitChange(context.getContentResolver());
                Intent mIntent = new Intent("liqu.intent.action.APK_UNINSTALLING");
                LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
            }
            new SystemUninstallTask(context, packageName).execute();
        } else {
            // Without root, the system uninstall screen is shown and no record is touched.
            GlobalUtil.startUninstallActivity(context, packageName);
        }
    }

    /**
     * Reads the package name and label from the apk file itself. An existing record is preferred,
     * a new one is created otherwise, and null is returned when the apk cannot be read.
     */
    private PackageInfos getPackageInfosOrCreate(Context context, File packageFile) {
        PackageInfos packageInfos = null;
        App app = ApkUtil.getApkFileInfo(context, packageFile);
        if (app != null) {
            packageInfos = PackageInfos.getPackageInfo(
                    context.getContentResolver(), app.mPackageName);
            if (packageInfos == null) {
                packageInfos = PackageInfos.createNew(
                        context.getContentResolver(), app.mPackageName,
                        app.mName);
            }
        }
        return packageInfos;
    }

    /**
     * 处理安装后续结果
     *
     * @param context
     * @param status      安装结果
     * @param packageInfo 安装信息
     * @param file       apk文件
     */
    private void handleInstallResult(Context context, int status, PackageInfos packageInfo, File file) {
        // Both failure codes remove the provider's download row through its uri and then delete
        // the record along with its downloaded content.
        ContentResolver resolver = context.getContentResolver();
        if (status == INSTALL_ERROR_FILE_INVALID || status == INSTALL_ERROR_FILE_NOT_EXIST) {
            // 文件无效或者不存在
            if (packageInfo != null) {
                Uri uri = packageInfo.getDownloadUri();
                if (uri != null) {
                    resolver.delete(uri, null, null);
                }
                packageInfo.deletePackageInfo(resolver, true);// apk已损坏，删除已下载的内容
            }
            // An invalid file only shows a toast. A missing file with a known record broadcasts
            // REDOWNLOAD with the package name instead.
            if (status == INSTALL_ERROR_FILE_INVALID) {
                GlobalUtil.shortToast(context, R.string.toast_apk_invalid);
            } else if (packageInfo != null) {
                Intent mIntent = new Intent("liqu.intent.action.REDOWNLOAD");
                mIntent.putExtra("packagename", packageInfo.getPackageName());
                Log.e("packagename", packageInfo.getPackageName());
                LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
            }
            // Sent for both failure codes, even when there is no record.
            Intent mIntent2 = new Intent("liqu.intent.action.APK_PACKAGE_INSTALL_FAIL");
            LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent2);
        } else if (status == INSTALL_SUCCESS) {
            // On success the record is always deleted. The apk and any merged patch apks are
            // deleted only when the delete-after-install setting is on.
            if (packageInfo != null) {
                if (Settings.getInstance(context).isInstallCompleteDeleteApk()) {
                    // 安装后删除安装包
                    packageInfo.deletePackageInfo(context.getContentResolver(), true);
                    // 增量更新的包也要删除
                    deletePatchApk(packageInfo.getPackageName());
                    // With the "phone" download path PatchInstallTask builds the new apk in the files folder.
                    deletePatchApk(context.getFilesDir(), packageInfo.getPackageName());
                } else {
                    // 安装后不删除安装包
                    packageInfo.deletePackageInfo(context.getContentResolver(), false);
                }
            }
        }
    }

    private void deletePatchApk(String packageName) {
        // Scans the external Download folder only when external media is mounted and the market's
        // root path exists.
        File dmf = new File(MarketConstants.PATH_ROOT);
        if (GlobalUtil.isExternalMediaMounted() && dmf.exists()) {
            File download = new File(Environment.getExternalStorageDirectory(),
                    "/LiQuMarketTouch/Download");
            deletePatchApk(download, packageName);
        }
    }

    private void deletePatchApk(File download, String packageName) {
            // listFiles returns null when the folder is missing or is not a directory, so nothing
            // is deleted then.
            if (download.listFiles() != null) {
                for (File file : download.listFiles()) {
                    // Deletes files named "<package>_<digits>.apk". For com.example.app,
                    // "com.example.app_42.apk" matches, but "com.example.apps_42.apk" and
                    // "com.example.app_v2.apk" do not; Pattern.quote makes the dots literal.
                    if (file.isFile() && file.getName().endsWith("apk")
                            && file.getName().matches(Pattern.quote(packageName) + "_\\d+\\.apk")) {
                        file.delete();
                    }
                }
            }
    }

    // 为shell命令参数加单引号，防止命令注入
    private static String quoteShellArg(String arg) {
        // Wraps the argument in single quotes and turns each embedded quote into '\'' (close,
        // escaped quote, reopen). For example, it's becomes 'it'\''s', which the shell reads back
        // as one word.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Runs pm uninstall in a root shell. Only an exception counts as failure, because the command
     * output is not read.
     */
    private static class SystemUninstallTask extends
            AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        private String mPackageName;

        SystemUninstallTask(Context context, String packageName) {
            mContext = context;
            mPackageName = packageName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean uninstalled = true;
            try {
                CommandCapture command = new CommandCapture(0, "pm uninstall "
                        + quoteShellArg(mPackageName));
                Shell.startRootShell().add(command).waitForFinish();
            } catch (Exception e) {
                uninstalled = false;
            }
            return uninstalled;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // When the root shell cannot be used, falls back to the system uninstall screen.
                GlobalUtil.startUninstallActivity(mContext, mPackageName);
            }
        }
    }

    /**
     * Installs an apk with pm install -r, which replaces an existing install, in a root shell.
     * Success is judged from the command's output lines.
     */
    private static class SystemInstallTask extends
            AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        private PackageInfos mPackageInfos;
        private File mApkFile;
        /**
         * Starts true at each run and is set false by the output callback. It is read only after
         * waitForFinish returns, when all output has been delivered.
         */
        private boolean mInstallSuccess;

        SystemInstallTask(Context context, PackageInfos packageInfos,
                          File file) {
            mContext = context;
            mPackageInfos = packageInfos;
            mApkFile = file;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mInstallSuccess = true;
            try {
                List<BasicNameValuePair> params1 = new ArrayList<BasicNameValuePair>();
                params1.add(new BasicNameValuePair("downoverroot", "1"));
                params1.add(new BasicNameValuePair("packageName", mPackageInfos.getPackageName()));
                System.out.println("静默安装");
                CommandCapture command = new CommandCapture(0, "pm install -r "
                        + quoteShellArg(mApkFile.getAbsolutePath())) {
                    @Override
                    public void output(int id, String line) {
                        LQLog.logD("pm install response:" + line);
                        // Any output line containing "Segmentation fault" or "Failure" marks the
                        // install as failed. Other lines are only logged.
                        if (StringUtil.contains(line, "Segmentation fault")
                                || StringUtil.contains(line, "Failure")) {
                            mInstallSuccess = false;
                        }
                    }
                };
                Shell.startRootShell().add(command).waitForFinish();
            } catch (Exception e) {
                // Any exception, for example the root shell failing to open, also counts as a
                // failed install.
                LQLog.logE(e.toString(), e);
                mInstallSuccess = false;
            }
            return mInstallSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the record goes back to INSTALL_WAIT, the system installer screen opens
            // with the same file and a toast is shown. On success nothing happens here; the
            // PACKAGE_ADDED broadcast finishes the record.
            if (!result) {
                if (mPackageInfos != null) {
                    mPackageInfos.setState(PackageState.INSTALL_WAIT);
                    mPackageInfos
                            .commitChange(mContext.getContentResolver());
                }
                GlobalUtil.startApkInstallActivity(mContext, mApkFile);
                GlobalUtil.shortToast(mContext,
                        R.string.toast_root_install_failure);
            }
        }
    }

    // 增量安装
    private static class PatchInstallTask extends
            AsyncTask<Void, Void, File> {
        private Context mContext;
        private LiquReceiver mReceiver;
        private PackageInfos mPackageInfos;
        private File mPatchFile;
        private Patch mPatch;
        /**
         * Kept as a field so onPostExecute can report the target path even when the merge fails.
         */
        private File targetFile;

        public PatchInstallTask(Context context, LiquReceiver receiver,
                                PackageInfos pi, File packageFile, Patch patch) {
            mContext = context;
            mReceiver = receiver;
            mPackageInfos = pi;
            mPatchFile = packageFile;
            mPatch = patch;
        }

        /**
         * Returns the new apk, or null for any failure: an MD5 mismatch, a failed merge or an
         * exception.
         */
        protected File doInBackground(Void... params) {
            try {
                // 计算补丁包MD5
                String md5 = MD5.getFileMD5(mPatchFile);
                // The patch is merged only when its MD5 matches the one in the patch metadata. A
                // mismatch is reported with both hashes.
                if (StringUtil.equals(md5, mPatch.mMd5)) {
                    // 补丁包文件校验成功
                    // 执行补丁包操作
                    String oldFile = ApkUtil.getInstalledAppFilePath(mContext,
                            mPackageInfos.getPackageName());
                    // 得到补丁保存路径
                    String saveFilePath = Settings.getInstance(mContext).getDownloadPath().equals("phone") ? mContext.getFilesDir().getAbsolutePath() : Environment.getExternalStorageDirectory().getPath() + "/LiQuMarketTouch/Download";
                    // The output goes to the app's files folder when the download path setting is
                    // "phone", and to the external Download folder otherwise. Its name comes from
                    // the package name and the new version code.
                    targetFile = Helpers.generatePatchApkSaveFile(
                            saveFilePath,
                            mPackageInfos.getPackageName(),
                            mPatch.mNewVersionCode);
                    // A valid apk left by an earlier merge is reused and bspatch is skipped. An
                    // invalid one is deleted so bspatch writes a fresh file.
                    if (targetFile.exists()) {// 已存在新版本apk，检查是否有效
                        if (ApkUtil.isApkFileAvailable(mContext,
                                targetFile.getAbsolutePath())) {// apk有效，直接返回
                            return targetFile;
                        } else {// apk无效
                            targetFile.delete();
                        }
                    }
                    // Combines the installed apk, taken from the installed app's file path, with
                    // the patch to write the target apk.
                    Helpers.bspatch(oldFile, mPatchFile.getAbsolutePath(),
                            targetFile.getAbsolutePath());
                    // Success is judged only by the target file existing after bspatch.
                    if (targetFile.exists()) {// 补丁包制作得到新版安装包
                        return targetFile;
                    } else {// 补丁包制作失败
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("target_file", targetFile.getAbsolutePath());
                        AnalysisUtil.analysis(mPackageInfos.getPackageName(),
                                mPackageInfos.getDownloadUri(), AnalysisUtil.STATUS_PATCH_MERGE_ERROR, map);
                    }
                } else {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("down_patch_file_md5", md5);
                    map.put("patch_file_md5", mPatch.mMd5);
                    AnalysisUtil.analysis(mPackageInfos.getPackageName(),
                            mPackageInfos.getDownloadUri(), AnalysisUtil.STATUS_PATCH_MD5_NOT_MATCH, map);
                }
            } catch (Throwable e) {
                LQLog.logE(e.toString(), e);
            }
            return null;
        }

        protected void onPostExecute(File result) {
            // A null result goes through the invalid-file cleanup. A merged apk goes through
            // installApkPackage, which validates it again before installing.
            if (result == null) {
                mReceiver.handleInstallResult(mContext,
                        INSTALL_ERROR_FILE_INVALID, mPackageInfos,
                        targetFile);
            } else {
                mReceiver.installApkPackage(mContext,mPackageInfos,result);
            }
        }
    }

}
