/*
 * Drives the download list and the install hand-off under Robolectric to check which settings
 * decide a root install attempt, whether the APK is deleted after install, and what a retry says
 * without storage or network. Each test starts a download through the DownloadManager singleton
 * and waits until the package's stored state or raw status settles. It then clicks row buttons on
 * the opened screen and reads started intents and toasts from the shadows. The downloaded helper
 * is the shared first step: it returns only once the package row reports INSTALL_WAIT.
 */
package com.android.apktouch;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListView;

import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.provider.PackageState;
import com.android.apktouch.ui.activity.DataPackageUnzipActivity;
import com.android.apktouch.ui.activity.DownloadActivity;
import com.android.apktouch.ui.activity.UpdateActivity;
import com.android.apktouch.ui.view.item.DownloadedItemView;
import com.android.apktouch.ui.view.item.DownloadingItemView;
import com.liqucn.android.download.Helpers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the install hand-off and the download rows rest on.
 */
public class InstallRulesTest extends MarketTest {

    /** Downloads the app's APK (nothing installs it) and gives its file. */
    private File downloaded(String packageName, int versionCode) throws Exception {
        // A one-slot array lets the polling lambda hand out the last PackageInfos it read, since a
        // lambda cannot assign a local variable.
        final PackageInfos[] pi = new PackageInfos[1];
        // The package name serves as the title too; the URL is built as
        // packageName_versionCode.apk, e.g. com.example.chatter_71.apk.
        DownloadManager.getInstance(mApp).downloadFile(0, "http://api.example/apk/" + packageName
                + "_" + versionCode + ".apk", packageName, packageName, null, null);
        // Polls until the stored row reaches INSTALL_WAIT, the state after the download finished
        // with no install started; the file is looked up only after that.
        waitFor(() -> {
            pi[0] = PackageInfos.getPackageInfo(mApp.getContentResolver(), packageName);
            return pi[0].getState() == PackageState.INSTALL_WAIT;
        });
        File file = pi[0].getDownloadedFile(mApp.getContentResolver());
        // Fails the test if the finished download left no regular file at the recorded path.
        assertTrue(file.isFile());
        return file;
    }

    /**
     * Both clicks must open the system installer with ACTION_VIEW; only the second, with root on,
     * adds the failure toast, and the state stays INSTALL_WAIT.
     */
    @Test
    public void rootInstallIsTriedOnlyWithTheSetting() throws Exception {
        Settings settings = Settings.getInstance(mApp);
        // With auto-install off the download does not hand off by itself, so the only started
        // activity is the one the click causes.
        settings.setDownloadCompleteStartInstall(false);
        settings.setRootAutoInstallUninstall(false);
        downloaded("com.example.chatter", 71);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // The row appears once the list loads asynchronously; it is looked up by its view class
        // and its title.
        waitFor(() -> item(list, DownloadedItemView.class, "Chatter") != null);
        final ShadowApplication app = Shadows.shadowOf(mApp);

        item(list, DownloadedItemView.class, "Chatter").findViewById(R.id.operation_button).performClick();
        // peek leaves the intent queued and get on the next line consumes it, so the second
        // click's intent is not mixed up with this one.
        waitFor(() -> app.peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());
        // No toast at all shows that the root path was not tried while the setting is off.
        assertNull(ShadowToast.getLatestToast());

        // With the setting, "pm install" goes to a root shell; this host has no su, so the system
        // installer takes over and says so.
        settings.setRootAutoInstallUninstall(true);
        item(list, DownloadedItemView.class, "Chatter").findViewById(R.id.operation_button).performClick();
        waitFor(() -> app.peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());
        assertEquals(mApp.getString(R.string.toast_root_install_failure),
                ShadowToast.getTextOfLatestToast());
        // The failed root attempt must not move the package out of INSTALL_WAIT.
        assertEquals(PackageState.INSTALL_WAIT,
                PackageInfos.getPackageState(mApp, "com.example.chatter"));
    }

    /**
     * Three cases: with the setting off the APK stays, with it on the APK is removed, and a patch
     * output file is removed as well.
     */
    @Test
    public void apkIsDeletedAfterInstallOnlyWithTheSetting() throws Exception {
        Settings settings = Settings.getInstance(mApp);
        settings.setDownloadCompleteStartInstall(false);
        settings.setRootAutoInstallUninstall(false);

        settings.setInstallCompleteDeleteApk(false);
        File kept = downloaded("com.example.chatter", 71);
        installed("com.example.chatter", 71);
        // The package's download row disappearing marks the end of install handling; only then is
        // the kept file checked.
        waitFor(() -> PackageInfos.getPackageInfo(mApp.getContentResolver(), "com.example.chatter") == null);
        assertTrue(kept.isFile());

        settings.setInstallCompleteDeleteApk(true);
        final File deleted = downloaded("com.example.flashlight", 14);
        installed("com.example.flashlight", 14);
        // With the setting on, the file is expected to go away by itself, so this polls until it
        // no longer exists.
        waitFor(() -> !deleted.exists());

        // A patched APK is built in the folder of the download path, the phone's files folder too.
        settings.setDownloadPath(Settings.VALUE_DOWNLOAD_PATH_PHONE);
        // The patch file is created by hand. The download is version 52 while 53 is reported
        // installed, so the cleanup has to find the file under the installed version code.
        final File patched = Helpers.generatePatchApkSaveFile(mApp.getFilesDir().getPath(),
                "com.example.calcpro", 53);
        assertTrue(patched.createNewFile());
        downloaded("com.example.calcpro", 52);
        installed("com.example.calcpro", 53);
        waitFor(() -> !patched.exists());
    }

    /**
     * One failed download is retried twice: the first retry meets missing storage, the second
     * missing network, and each shows its own toast.
     */
    @Test
    public void retryWithoutStorageOrNetworkSaysSo() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(mApp);
        final long id = manager.downloadFile(0, "http://api.example/apk/com.example.gone_1.apk",
                "Gone", "com.example.gone", null, null);
        // 404 is the HTTP not-found status for this unknown APK; after it the row offers Retry.
        waitFor(() -> manager.getRawStatus(id) == 404);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> item(list, DownloadingItemView.class, "Gone") != null);
        assertEquals("Retry", text(item(list, DownloadingItemView.class, "Gone"), R.id.operation_button));

        // The SD-card download path is chosen so that the removed external storage matters to the
        // retry.
        Settings.getInstance(mApp).setDownloadPath(Settings.VALUE_DOWNLOAD_PATH_SDCARD);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        item(list, DownloadingItemView.class, "Gone").findViewById(R.id.operation_button).performClick();
        assertEquals(mApp.getString(R.string.toast_download_no_sdcard), ShadowToast.getTextOfLatestToast());

        // Retried anyway; it fails again (no such file on the server).
        waitFor(() -> manager.getRawStatus(id) == 404 && "Retry".equals(
                text(item(list, DownloadingItemView.class, "Gone"), R.id.operation_button)));
        // Storage is mounted again so the next retry gets past the storage check and reaches the
        // network check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        // A null active network makes the device look offline.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        item(list, DownloadingItemView.class, "Gone").findViewById(R.id.operation_button).performClick();
        assertEquals(mApp.getString(R.string.toast_download_no_network), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A failed download counts as unfinished on the update screen, so one such download gives the
     * tab title Downloads(1).
     */
    @Test
    public void downloadTabOfUpdatesCountsUnfinishedDownloads() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(mApp);
        final long id = manager.downloadFile(0, "http://api.example/apk/com.example.gone_1.apk",
                "Gone", "com.example.gone", null, null);
        // Waits until the failure is stored before the screen opens and reads the count.
        waitFor(() -> manager.getRawStatus(id) == 404);
        AppStatusManager.getInstance().setAppStatus(2);
        final UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        waitFor(() -> "Downloads(1)".equals(text(update, R.id.detail_tab2)));
    }

    @Test
    public void invalidDataPackageIsReported() throws Exception {
        // Text bytes under a .zip name give a file that cannot be unpacked as an archive.
        File junk = new File(mApp.getFilesDir(), "com.example.ninjarun_40.zip");
        FileOutputStream out = new FileOutputStream(junk);
        out.write("not a zip".getBytes("UTF-8"));
        out.close();
        Intent intent = new Intent(mApp, DataPackageUnzipActivity.class);
        // The activity reads the archive path and the package name from these two extras.
        intent.putExtra("extra_path", junk.getAbsolutePath());
        intent.putExtra("extra_package_name", "com.example.ninjarun");
        final DataPackageUnzipActivity activity = Robolectric.buildActivity(
                DataPackageUnzipActivity.class, intent).setup().get();
        // The screen closes itself on the bad archive; after that the invalid toast must show and
        // no other activity may have been started.
        waitFor(activity::isFinishing);
        assertEquals(mApp.getString(R.string.toast_apk_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(mApp).peekNextStartedActivity());
    }
}
