/*
 * Exercises the Manager tab of MainActivity and the screens its rows open, under Robolectric. The
 * helpers follow a user's path: openManagerTab clicks the tab, tap clicks a row and takes the
 * intent it started, and open builds the target screen from that intent, so each screen runs with
 * what Main sent. APK files are written to external storage and packages are faked into the
 * package manager. Tests then wait for asynchronous scans and broadcasts before reading adapters,
 * titles and toasts. The night-mode test changes a process-wide default that the After hook puts
 * back.
 */
package com.android.apktouch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.liqu.market.model.App;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.android.apktouch.ui.activity.DownloadActivity;
import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.activity.ManageApkActivity;
import com.android.apktouch.ui.activity.ManageAppUninstallActivity;
import com.android.apktouch.ui.activity.SettingActivity;
import com.android.apktouch.ui.activity.UpdateActivity;
import com.android.apktouch.ui.fragment.ManageApkFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stub.market.MarketFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Manager tab and the screens it opens: its entries, the APK manager, the uninstall manager
 * and the night-mode switch.
 */
public class ManagerTest extends MarketTest {

    /**
     * The toast the APK scan is awaited for; the adapter is read only after it appears.
     */
    private static final String SCAN_DONE = "扫描完成";

    /**
     * Resetting to day mode keeps the switch test from changing how later tests render.
     */
    @After
    public void restoreDefaults() {
        // It outlives the test in this JVM.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** MainActivity opened on the Manager tab as a user taps it. */
    private static MainActivity openManagerTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_tab_manager).performClick();
        return main;
    }

    /** Taps a Manager row and returns the intent it started. */
    private static Intent tap(MainActivity main, int rowId) {
        main.findViewById(rowId).performClick();
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    /** The screen a Manager row opens. */
    private static <T extends Activity> T open(Class<T> type, int rowId) {
        // The screen gets the exact intent Main started, so any extras Main adds reach it.
        return Robolectric.buildActivity(type, tap(openManagerTab(), rowId)).setup().get();
    }

    private static ListAdapter rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        // The list carries header views, so its adapter is a HeaderViewListAdapter; the wrapped
        // adapter holds only the data rows, with position 0 as the first app.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static File writeApk(File dir, String name, String pkg, int versionCode, long time)
            throws Exception {
        // Creates the folder if it is missing; the file time set below decides the list order.
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), MarketFiles.apk(pkg, versionCode, versionCode + ".0", name, 3000));
        file.setLastModified(time);
        return file;
    }

    /**
     * Fakes an installed package; versionName follows the code as writeApk does, e.g. 2 gives 2.0.
     */
    private void install(String pkg, String label, int versionCode, long time) {
        PackageInfo info = packageInfo(pkg, versionCode);
        info.versionName = versionCode + ".0";
        info.firstInstallTime = info.lastUpdateTime = time;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        install(info);
    }

    @Test
    public void managerEntriesShowTheFreeSpaceAndOpenTheirScreens() {
        MainActivity main = openManagerTab();
        // The free-space text must be longer than four characters, showing that some figure was
        // filled in.
        assertTrue(((TextView) main.findViewById(R.id.textview_memory)).getText().length() > 4);

        int[] entries = {R.id.update_layout, R.id.linear_manage_download, R.id.linear_manage_apk,
                R.id.linear_manage_uninstall, R.id.linear_manage_setting};
        Class<?>[] screens = {UpdateActivity.class, DownloadActivity.class, ManageApkActivity.class,
                ManageAppUninstallActivity.class, SettingActivity.class};
        // Entries and screens are paired by index; each row must start the activity at the same
        // position.
        for (int i = 0; i < entries.length; i++) {
            assertEquals(screens[i].getName(), tap(main, entries[i]).getComponent().getClassName());
        }
    }

    @Test
    public void apkManagerListsApkFilesWithTheirStateAndDeletesOne() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // One APK sits in a subfolder of external storage and one at its root, so the scan must
        // cover both places.
        File older = writeApk(new File(root, "LiQuMarketTouch/Download"), "older.apk",
                "com.example.older", 2, 1000000000000L);
        File newer = writeApk(root, "newer.apk", "com.example.newer", 2, 1600000000000L);
        // newer's file matches this installed version 2, so its row must offer no install; older's
        // package is not installed at all.
        install("com.example.newer", "Newer", 2, 1500000000000L);

        ManageApkActivity screen = open(ManageApkActivity.class, R.id.linear_manage_apk);
        final ListAdapter apks = rows(screen);
        waitFor(() -> SCAN_DONE.equals(ShadowToast.getTextOfLatestToast()));
        // The title counts the files found: two APKs give APK manager(2).
        assertEquals("APK manager(2)", text(screen, R.id.title_txt));
        // Newest first; the file of the installed version offers no install.
        View first = apks.getView(0, null, null);
        View second = apks.getView(1, null, null);
        // Position 0 is newer, whose time 1600000000000 ms is later than older's 1000000000000 ms.
        assertEquals(newer.getPath(), ((App) apks.getItem(0)).mFilePath);
        assertEquals(View.GONE, first.findViewById(R.id.install_button).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.install_button).getVisibility());

        second.findViewById(R.id.install_button).performClick();
        waitFor(() -> Shadows.shadowOf(mApp).peekNextStartedActivity() != null);
        Intent installer = Shadows.shadowOf(mApp).getNextStartedActivity();
        // The installer intent must point at older.apk; the intent's text is the failure message.
        assertTrue(installer.toString(), installer.getData().toString().endsWith("older.apk"));

        // The first row's operation button deletes newer.apk; the count drops from 2 to 1 and the
        // other file stays.
        first.findViewById(R.id.operation_button).performClick();
        waitFor(() -> apks.getCount() == 1);
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertTrue(ShadowToast.showedToast("2.93KB of space freed"));
        assertEquals("APK manager(1)", text(screen, R.id.title_txt));
    }

    @Test
    public void apkManagerDeletesAllAfterConfirming() throws Exception {
        File file = writeApk(Environment.getExternalStorageDirectory(), "one.apk",
                "com.example.one", 1, 1600000000000L);
        ManageApkActivity screen = open(ManageApkActivity.class, R.id.linear_manage_apk);
        final ListAdapter apks = rows(screen);
        waitFor(() -> SCAN_DONE.equals(ShadowToast.getTextOfLatestToast()));

        screen.findViewById(R.id.manage_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(file.exists());
        confirm.findViewById(R.id.button1).performClick();
        // Waiting for the scan toast to be replaced ensures the delete-all result has come, not
        // the earlier scan message.
        waitFor(() -> apks.getCount() == 0 && !SCAN_DONE.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
        assertTrue(ShadowToast.showedToast("2.93KB of space freed"));
        // The empty view belongs to the fragment, so it is fetched from the first fragment of the
        // screen.
        TextView empty = (TextView) ((ManageApkFragment) screen.getSupportFragmentManager()
                .getFragments().get(0)).getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.getString(R.string.manage_apk_empty), empty.getText().toString());
    }

    @Test
    public void uninstallManagerListsAnInstalledAppAndHandsOnItsUninstall() throws Exception {
        install("com.example.victim", "Victim", 3, 1500000000000L);
        final ManageAppUninstallActivity screen = open(ManageAppUninstallActivity.class, R.id.linear_manage_uninstall);
        final ListAdapter apps = rows(screen);
        // Polls the title because the installed-app list loads asynchronously.
        waitFor(() -> "Uninstall apps(1)".equals(text(screen, R.id.title_txt)));
        assertEquals("com.example.victim", ((App) apps.getItem(0)).mPackageName);

        apps.getView(0, null, null).findViewById(R.id.operation_button).performClick();
        waitFor(() -> Shadows.shadowOf(mApp).peekNextStartedActivity() != null);
        Intent uninstall = Shadows.shadowOf(mApp).getNextStartedActivity();
        // The uninstall is handed to the system with ACTION_DELETE and a package: URI.
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.victim", uninstall.getData().toString());

        // Android's uninstaller removes it; the list follows.
        Shadows.shadowOf(mApp.getPackageManager()).deletePackage("com.example.victim");
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.example.victim")));
        waitFor(() -> apps.getCount() == 0);
        assertEquals("Uninstall apps(0)", text(screen, R.id.title_txt));
    }

    @Test
    public void rootUninstallWithoutRootFallsBackToAndroidsUninstaller() throws Exception {
        // The root setting was stored on a device that has no root now.
        Settings.getInstance(mApp).setRootAutoInstallUninstall(true);
        install("com.example.victim", "Victim", 3, 1500000000000L);
        final ManageAppUninstallActivity screen = open(ManageAppUninstallActivity.class, R.id.linear_manage_uninstall);
        final ListAdapter apps = rows(screen);
        waitFor(() -> "Uninstall apps(1)".equals(text(screen, R.id.title_txt)));

        apps.getView(0, null, null).findViewById(R.id.operation_button).performClick();
        waitFor(() -> Shadows.shadowOf(mApp).peekNextStartedActivity() != null);
        Intent uninstall = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.victim", uninstall.getData().toString());
        // The root attempt marked the app as being removed.
        TextView button = (TextView) apps.getView(0, null, null).findViewById(R.id.operation_button);
        // After falling back, the row keeps the uninstalling label the root attempt set.
        assertEquals(screen.getString(R.string.btn_uninstalling), button.getText().toString());
    }

    @Test
    public void uninstallMoreOperationsSortByTheChosenOrder() throws Exception {
        // Beta is installed later (1600000000000 against 1500000000000), and the default order
        // puts it first.
        install("com.example.alpha", "Alpha", 1, 1500000000000L);
        install("com.example.beta", "Beta", 1, 1600000000000L);
        ManageAppUninstallActivity screen = open(ManageAppUninstallActivity.class, R.id.linear_manage_uninstall);
        final ListAdapter apps = rows(screen);
        waitFor(() -> apps.getCount() == 2);
        assertEquals("Beta", ((App) apps.getItem(0)).mName);

        screen.findViewById(R.id.title_more_button).performClick();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The more-button dialog offers three orders; picking the first must move Alpha to the
        // top.
        assertEquals(3, choices.getAdapter().getCount());
        Shadows.shadowOf(choices).performItemClick(0);
        waitFor(() -> "Alpha".equals(((App) apps.getItem(0)).mName));
    }

    @Test
    public void nightSwitchRestartsMainInNightModeOnTheManagerTab() {
        MainActivity main = openManagerTab();
        // The day colour is read before the switch so the night value can be compared with it.
        int dayColour = main.getResources().getColor(R.color.default_background);
        main.findViewById(R.id.night_mode_switch).performClick();
        // The switch finishes Main and stores night mode; Main is then rebuilt from the intent it
        // left queued.
        assertTrue(main.isFinishing());
        assertTrue(Settings.getInstance(mApp).isNightMode());

        MainActivity night = Robolectric.buildActivity(MainActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertNotEquals(dayColour, night.getResources().getColor(R.color.default_background));
        assertTrue(((RadioButton) night.findViewById(R.id.home_tab_manager)).isChecked());
        assertTrue(((androidx.appcompat.widget.SwitchCompat) night.findViewById(R.id.night_mode_switch))
                .isChecked());
        TextView tab = (TextView) night.findViewById(R.id.home_tab_recommend);
        // light text on the dark window
        assertTrue(Color.luminance(tab.getCurrentTextColor())
                > Color.luminance(night.getResources().getColor(R.color.default_background)) + 0.5f);
        // the tabs a restart opens for the first time show their own titles
        tab.performClick();
        assertEquals(night.getString(R.string.app_name), text(night, R.id.title_txt));
    }

    /**
     * The title must read Manager right after the click and still after both category strips fill,
     * so late replies for the other tabs must not overwrite it.
     */
    @Test
    public void managerTabShowsItsTitleOnTheFirstVisitAndKeepsItWhenCategoriesArriveLate() throws Exception {
        // Apps and Games ask for their categories; Manager is chosen before the answers come
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_tab_findapp).performClick();
        main.findViewById(R.id.home_tab_games).performClick();
        main.findViewById(R.id.home_tab_manager).performClick();
        assertEquals("Manager", text(main, R.id.title_txt));
        waitFor(() -> hasTabs(main, R.id.viewpager_findapp_tab) && hasTabs(main, R.id.viewpager_dynamic_tab));
        assertEquals("Manager", text(main, R.id.title_txt));
    }

    /**
     * A strip counts as filled once its first child group holds more than one view; the null check
     * covers a strip that is not inflated yet.
     */
    private static boolean hasTabs(MainActivity main, int stripId) {
        ViewGroup strip = (ViewGroup) main.findViewById(stripId);
        return strip != null && strip.getChildCount() > 0 && ((ViewGroup) strip.getChildAt(0)).getChildCount() > 1;
    }
}
