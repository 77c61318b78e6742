/*
 * Robolectric tests that follow the update flow from MainActivity's start. The server's update
 * check fills Helper's static lists, and these drive the home badge, the Manager tab count, the
 * update notification, and the update and ignored pages of UpdateActivity and UpdateFastActivity.
 * Before each test, three apps are installed, two of them older than the server's builds, so most
 * tests expect two updates. Screens opened through launch are kept in mStarted and destroyed in
 * reverse order afterwards. Downloads are seen through each package's PackageInfos record, and
 * installs through installer intents and package-added broadcasts sent to LiquReceiver.
 */
package com.android.apktouch;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.liqu.market.model.IgnoreUpdate;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.receiver.LiquReceiver;
import com.android.apktouch.service.AutoUpdateService;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.activity.DialogActivity;
import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.activity.SettingActivity;
import com.android.apktouch.ui.activity.UpdateActivity;
import com.android.apktouch.ui.activity.UpdateFastActivity;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.ui.util.UIConstants;
import com.android.apktouch.ui.util.LiquAccessibilityService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The update check and its badge, UpdateActivity, auto-update, patch updates and
 * UpdateFastActivity, from MainActivity's start against the stand-in server.
 */
public class UpdateTest extends MarketTest {

    /**
     * Installed below the server's version given in the trailing comment, so each of these two has
     * an update.
     */
    private static final String NOTES = "com.example.quicknotes"; // server: 23
    private static final String TORCH = "com.example.flashlight"; // server: 14

    /**
     * Controllers of every screen opened through launch, so closeScreens can tear them down; a
     * test that closes a screen itself removes its entry first.
     */
    private final List<ActivityController<?>> mStarted = new ArrayList<ActivityController<?>>();

    /** Helper's lists outlive a test in the sandbox's class loader; two installed apps have updates. */
    @Before
    public void resetUpdateState() throws Exception {
        // Clearing updateList matters most: startMain waits for it to become non-null again as the
        // sign that the check finished.
        Helper.updateList = null;
        Helper.ignoreList = null;
        Helper.ignoreMap = null;
        Helper.updateNum = 0;
        // Versions 20 and 10 sit below the server's 23 and 14; chatter at 71 matches the server
        // and yields no update.
        install(NOTES, 20);
        install(TORCH, 10);
        install("com.example.chatter", 71); // up to date
    }

    /** Closes the screens, so their receivers leave the shared LocalBroadcastManager. */
    @After
    public void closeScreens() {
        // Walked from the last screen opened back to the first, so later screens close before the
        // ones below them.
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            mStarted.get(i).pause().stop().destroy();
        }
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mStarted.add(controller);
        return controller.get();
    }

    /** Installs the server's APK of this version, as the device would have it. */
    private void install(String pkg, int versionCode) throws Exception {
        // The installed package's sourceDir points at a real file holding the server's bytes for
        // that version, so code that reads the installed APK finds it.
        File apk = new File(mApp.getCacheDir(), pkg + "-" + versionCode + ".apk");
        Files.write(apk.toPath(), mServer.apk(pkg, versionCode));
        PackageInfo info = packageInfo(pkg, versionCode);
        // The version name follows the code, e.g. 20 gives "0.20".
        info.versionName = "0." + versionCode;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        // Hands the built PackageInfo to the other install overload, which registers it with the
        // package manager.
        install(info);
    }

    private MainActivity startMain() throws Exception {
        final MainActivity main = launch(MainActivity.class, null);
        // Helper.updateList goes from null, as set in resetUpdateState, to a list when the start's
        // update check completes.
        waitFor(() -> Helper.updateList != null);
        return main;
    }

    /** The Manager tab's update row opens UpdateActivity. */
    private UpdateActivity openUpdates(MainActivity main) throws Exception {
        main.findViewById(R.id.home_tab_manager).performClick();
        main.findViewById(R.id.update_layout).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        UpdateActivity update = launch(UpdateActivity.class, next);
        return update;
    }

    /** The list of the update page (true) or of the ignored page (false). */
    private static ListView page(Activity activity, boolean updates) {
        // The two pages differ by whether their update-all button root is visible: visible on the
        // update page, hidden on the ignored page. The first pager child that matches the wanted
        // page is used.
        ViewGroup pager = (ViewPager) activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View root = pager.getChildAt(i).findViewById(R.id.update_all_btn_root);
            if (root != null && (root.getVisibility() == View.VISIBLE) == updates) {
                return (ListView) pager.getChildAt(i).findViewById(R.id.list);
            }
        }
        throw new AssertionError("no such page");
    }

    /** Apps listed on a page (the list's footer left out). */
    private static int rows(ListView list) {
        // The footer is counted by the adapter, so it is taken off; e.g. a count of 3 with one
        // footer gives 2 apps. A page without an adapter yet counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private PackageInfos record(String pkg) {
        return PackageInfos.getPackageInfo(mApp.getContentResolver(), pkg);
    }

    private PackageInfos waitForDownload(final String pkg) throws Exception {
        // The record can exist before the download does, so the wait is for a download URI on it.
        waitFor(() -> record(pkg) != null && record(pkg).getDownloadUri() != null);
        return record(pkg);
    }

    /** The installer's intent for the package's APK, among the started activities. */
    private Intent installerFor(final String pkg) throws Exception {
        // One-element array so the lambda can hand its result out.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Drains every recorded start on each poll and keeps the last whose data mentions the
            // package; the other intents are discarded.
            while ((i = Shadows.shadowOf(mApp).getNextStartedActivity()) != null) {
                if (i.getData() != null && i.getData().toString().contains(pkg)) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper through this many seconds of fake time. */
    private static void advance(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            // One-second steps, each with 20 ms of real sleep so background threads can act on
            // what the step ran; advance(30) makes 30 steps.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
    }

    private void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected network info whose type alone tells Wi-Fi from mobile data.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static View outer(Activity a, int id) {
        // The loading and error overlays are siblings of content_root under its parent, so they
        // are found by id among that parent's direct children.
        ViewGroup root = (ViewGroup) a.findViewById(R.id.content_root).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getId() == id) {
                return root.getChildAt(i);
            }
        }
        throw new AssertionError("no such view");
    }

    @Test
    public void startShowsTheServersUpdateCountOnTheBadgeAndTheManagerTab() throws Exception {
        MainActivity main = startMain();
        // The badge is shown only after the update count arrives, so the test polls before reading
        // its text.
        waitFor(() -> main.home_port_layout.getVisibility() == View.VISIBLE);
        assertEquals("2", main.homeport.getText().toString());
        assertEquals(2, Helper.updateList.size());
        main.findViewById(R.id.home_tab_manager).performClick();
        assertEquals("2", text(main, R.id.update_appnum));
    }

    @Test
    public void anIgnoredAppLeavesTheCount() throws Exception {
        // ignored at an older offer: the list files it under "Ignored", and the badge agrees
        new DatabaseHelper(mApp).addToIgnoreUpdate(new IgnoreUpdate(TORCH, 12));
        MainActivity main = startMain();
        waitFor(() -> main.home_port_layout.getVisibility() == View.VISIBLE);
        // The ignored Torch offer is left out, so the badge counts only Notes.
        assertEquals("1", main.homeport.getText().toString());
        UpdateActivity update = openUpdates(main);
        assertEquals("Updates(1)", text(update, R.id.detail_tab1));
        assertEquals("Ignored(1)", text(update, R.id.detail_tab3));
    }

    @Test
    public void startNotifiesTheUpdateCountAndTheTapOpensUpdates() throws Exception {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        startMain();
        // The notification is looked up by the id the app posts update notices under.
        Notification notice = Shadows.shadowOf(nm).getNotification(UIConstants.NI_UPDATE);
        assertEquals("Updates available: 2", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent records the activity start on the application's shadow, which
        // is polled next.
        notice.contentIntent.send();
        waitFor(() -> Shadows.shadowOf(mApp).peekNextStartedActivity() != null);
        assertEquals(UpdateActivity.class.getName(),
                Shadows.shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // switched off in the settings, the next start posts none
        nm.cancelAll();
        // The app starts out posting update notices, so this single click switches them off.
        launch(SettingActivity.class, null).findViewById(R.id.setting_notification_version_update).performClick();
        // Cleared so startMain waits for a fresh update check rather than returning at once.
        Helper.updateList = null;
        startMain();
        assertNull(Shadows.shadowOf(nm).getNotification(UIConstants.NI_UPDATE));
    }

    @Test
    public void updateActivityIgnoresOneAndUpdatesAll() throws Exception {
        final MainActivity main = startMain();
        final UpdateActivity update = openUpdates(main);
        assertEquals("Updates(2)", text(update, R.id.detail_tab1));
        final ListView updates = page(update, true);
        assertEquals(2, rows(updates));
        View row = updates.getChildAt(0);
        // A plain tap on a row opens the app's detail screen, not the row's actions.
        updates.performItemClick(row, 0, 0);
        assertEquals(AppDetailActivity.class.getName(),
                Shadows.shadowOf(update).getNextStartedActivity().getComponent().getClassName());

        // expand the first row and ignore it
        row.findViewById(R.id.update_expand).performClick();
        row.findViewById(R.id.update_ignore).performClick();
        // The lists refresh after the click, so the test polls until the update page shows one
        // app.
        waitFor(() -> rows(updates) == 1);
        assertEquals("Updates(1)", text(update, R.id.detail_tab1));
        assertEquals("Ignored(1)", text(update, R.id.detail_tab3));
        assertEquals(1, rows(page(update, false)));
        assertEquals(1, new DatabaseHelper(mApp).getIgnoreUpdateMap().size());
        waitFor(() -> "1".equals(main.homeport.getText().toString()));
        // Which app the first row holds is not fixed, so the ignored package is read back from the
        // database and the other is derived from it.
        String ignored = new DatabaseHelper(mApp).getIgnoreUpdateMap().keySet().iterator().next();
        String other = ignored.equals(NOTES) ? TORCH : NOTES;

        // update all: the remaining app is downloaded, the ignored one is not
        update.findViewById(R.id.manage_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // button1 confirms the update-all dialog.
        dialog.findViewById(R.id.button1).performClick();
        waitForDownload(other);
        // No record at all shows the ignored app was not even queued.
        assertNull(record(ignored));

        // the ignored tab's row is un-ignored again
        update.findViewById(R.id.detail_tab3).performClick();
        // The ignored tab is pager item 2.
        assertEquals(2, ((ViewPager) update.findViewById(R.id.view_pager)).getCurrentItem());
        final ListView ignoredList = page(update, false);
        View ignoredRow = ignoredList.getChildAt(0);
        ignoredRow.findViewById(R.id.update_expand).performClick();
        ignoredRow.findViewById(R.id.update_cancle_ignore).performClick();
        waitFor(() -> rows(ignoredList) == 0);
        assertEquals("Updates(2)", text(update, R.id.detail_tab1));
        assertTrue(new DatabaseHelper(mApp).getIgnoreUpdateMap().isEmpty());
    }

    @Test
    public void theUpdateScreensRetryLoadsTheListsItself() throws Exception {
        // opened without the start's lists, while the server has no update for the installed apps
        Shadows.shadowOf(mApp.getPackageManager()).removePackage(NOTES);
        Shadows.shadowOf(mApp.getPackageManager()).removePackage(TORCH);
        // Launched without the start's lists, the screen shows the data-error overlay first.
        final UpdateActivity update = launch(UpdateActivity.class, null);
        View dataError = outer(update, R.id.fullscreen_data_error_root);
        assertEquals(View.VISIBLE, dataError.getVisibility());
        // With no updates to list, this retry ends with the loading overlay hidden, and the plain
        // error overlay's retry is what the next step uses.
        dataError.findViewById(R.id.btn_load_data_retry).performClick();
        waitFor(() -> outer(update, R.id.fullscreen_loading_root).getVisibility() == View.GONE);

        // with an update on the server the next retry lists it
        install(NOTES, 20);
        outer(update, R.id.fullscreen_error_root).findViewById(R.id.btn_retry).performClick();
        waitFor(() -> update.findViewById(R.id.content_root).getVisibility() == View.VISIBLE);
        assertEquals("Updates(1)", text(update, R.id.detail_tab1));
        assertEquals(1, rows(page(update, true)));
    }

    @Test
    public void theUpdateScreensLoadWhenTheListedAppsAreGoneBeforeThePatchCheck() throws Exception {
        // With a paused executor the test decides when background tasks run: the first runAll
        // loads the lists and the second runs the patch check.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        for (Class<? extends Activity> type : Arrays.asList(UpdateActivity.class, UpdateFastActivity.class)) {
            // Reset on every pass, and both apps reinstalled, because the previous pass removed
            // them.
            Helper.updateList = null;
            install(NOTES, 20);
            install(TORCH, 10);
            final Activity update = launch(type, null);
            outer(update, R.id.fullscreen_data_error_root).findViewById(R.id.btn_load_data_retry).performClick();
            tasks.runAll();
            waitFor(() -> Helper.updateList != null);
            // both listed apps are uninstalled before the patch check reads them
            Shadows.shadowOf(mApp.getPackageManager()).removePackage(NOTES);
            Shadows.shadowOf(mApp.getPackageManager()).removePackage(TORCH);
            tasks.runAll();
            waitFor(() -> outer(update, R.id.fullscreen_loading_root).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, update.findViewById(R.id.content_root).getVisibility());
            // The tab still counts two: the lists loaded before the removal are what the screen
            // shows.
            assertEquals("Updates(2)", text(update, R.id.detail_tab1));
        }
    }

    @Test
    public void updateAllQueuesTheAppsWhenTheScreenIsLeftAtOnce() throws Exception {
        UpdateActivity update = openUpdates(startMain());
        PausedExecutorService tasks = new PausedExecutorService();
        // Swapped in after the screen opened, so only the task started by update all waits.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        update.findViewById(R.id.manage_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // Runs the work the confirm click posted, so the download task is queued before the screen
        // is destroyed.
        ShadowLooper.idleMainLooper();
        // the user leaves the screen before the task runs
        mStarted.remove(mStarted.size() - 1).pause().stop().destroy();
        tasks.runAll();
        waitForDownload(NOTES);
        waitForDownload(TORCH);
    }

    @Test
    public void patchUpdateBuildsTheNewApkForTheInstallerAndTheAppLeavesTheList() throws Exception {
        final MainActivity main = startMain();
        // the patch list (increment_update) arrives after the update list
        waitFor(() -> ((MarketApplication) mApp).getPatch(NOTES) != null);
        final UpdateActivity update = openUpdates(main);
        update.findViewById(R.id.manage_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();

        PackageInfos pi = waitForDownload(NOTES);
        // The Notes record is checked for download type 2.
        assertEquals(2, pi.getDownloadType());
        Intent installer = installerFor(NOTES);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer's data path starts with "/external/"; stripping it leaves a path relative
        // to external storage, and the file built there must match the server's version-23 APK
        // byte for byte.
        String path = installer.getData().getPath().replaceFirst("^/external/", "");
        File built = new File(android.os.Environment.getExternalStorageDirectory(), path);
        assertArrayEquals(mServer.apk(NOTES, 23), Files.readAllBytes(built.toPath()));

        // the installer is done: the app leaves the update list and the badge
        final ListView updates = page(update, true);
        assertEquals(2, rows(updates));
        // Stands for the installer finishing: the package-added broadcast for Notes, sent directly
        // to LiquReceiver.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", NOTES, null));
        added.setClass(mApp, LiquReceiver.class);
        mApp.sendBroadcast(added);
        waitFor(() -> rows(updates) == 1);
        assertEquals("Updates(1)", text(update, R.id.detail_tab1));
        waitFor(() -> "1".equals(main.homeport.getText().toString()));
    }

    @Test
    public void autoUpdateServiceQueuesTheChosenAppsOnWifiAndStopsWithTheSwitch() throws Exception {
        // Mobile data first, so the auto-update service starting here cannot download before the
        // test looks.
        setWifi(false);
        MainActivity main = startMain();
        UpdateActivity update = openUpdates(main);
        ListView updates = page(update, true);
        View row = updates.getChildAt(0);
        row.findViewById(R.id.update_expand).performClick();
        row.findViewById(R.id.update_auto).performClick();
        // Choosing auto-update for a row starts AutoUpdateService, seen as a recorded service
        // start.
        Intent start = Shadows.shadowOf(mApp).getNextStartedService();
        assertEquals(AutoUpdateService.class.getName(), start.getComponent().getClassName());
        // The chosen app is the first auto-update entry stored in the database, whichever row that
        // was.
        final String chosen = new DatabaseHelper(mApp).getAllAutoUpdate().get(0).mPackageName;

        // started twice and stopped once: no check is left running
        ServiceController<AutoUpdateService> service = Robolectric.buildService(AutoUpdateService.class, start)
                .create().startCommand(0, 1).startCommand(0, 2);
        // After destroy, Wi-Fi plus 30 seconds of looper time must leave no record for the chosen
        // app, showing no check is still scheduled.
        service.destroy();
        setWifi(true);
        advance(30);
        assertNull(record(chosen));

        // on mobile data nothing is queued; on Wi-Fi the chosen app is, also beside a chosen app
        // that is up to date
        new DatabaseHelper(mApp).addToAutoUpdate("com.example.chatter", 71);
        setWifi(false);
        // A new start id on the same start intent, this time on mobile data.
        service = Robolectric.buildService(AutoUpdateService.class, start).create().startCommand(0, 3);
        advance(30);
        assertNull(record(chosen));
        setWifi(true);
        // Switching to Wi-Fi alone, with the service still alive, is enough for the chosen app to
        // be queued.
        waitForDownload(chosen);
        String other = chosen.equals(NOTES) ? TORCH : NOTES;
        // The app not chosen stays without a record.
        assertNull(record(other));
        service.destroy();
    }

    /** The installer's window handed to the service: a tree with this button. */
    private static AccessibilityNodeInfo installerWindow(LiquAccessibilityService service, String button) {
        // A root node with one child carrying the button text; the window-state event makes the
        // service look at that tree. The child is returned so the caller can read which actions
        // were performed on it.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo install = AccessibilityNodeInfo.obtain();
        install.setText(button);
        Shadows.shadowOf(root).addChild(install);
        Shadows.shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        return install;
    }

    @Test
    public void withAutoInstallOnUpdateAllQueuesAndTheServiceConfirmsTheInstaller() throws Exception {
        // the user finds "Auto Install" in the accessibility list and turns it on
        Intent bind = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(mApp.getPackageName());
        // The accessibility service is resolved from the manifest by its interface action, limited
        // to this package.
        ResolveInfo listed = mApp.getPackageManager().resolveService(bind, 0);
        assertEquals("Auto Install", listed.loadLabel(mApp.getPackageManager()).toString());
        assertEquals(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, listed.serviceInfo.permission);
        // Turning accessibility on in secure settings with this service as the only enabled one is
        // what the update screen checks before it queues.
        Secure.putInt(mApp.getContentResolver(), Secure.ACCESSIBILITY_ENABLED, 1);
        Secure.putString(mApp.getContentResolver(), Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(listed.serviceInfo.packageName, listed.serviceInfo.name).flattenToString());

        startMain();
        UpdateFastActivity fast = launch(UpdateFastActivity.class, null);
        fast.findViewById(R.id.manage_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitForDownload(NOTES);
        waitForDownload(TORCH);

        LiquAccessibilityService service = Robolectric.setupService(LiquAccessibilityService.class);
        List<Integer> click = Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK);
        // While the fast update screen is open, the service clicks the installer's Install button
        // once.
        assertEquals(click, Shadows.shadowOf(installerWindow(service, "Install")).getPerformedActions());
        // out of fast mode the window is left alone, unless "Automatic install" is on
        mStarted.remove(mStarted.size() - 1).pause().stop().destroy();
        assertEquals(Collections.emptyList(), Shadows.shadowOf(installerWindow(service, "Install")).getPerformedActions());
        // Automatic install on lets the service confirm the installer again, with no fast screen
        // open.
        Settings.getInstance(mApp).setAutoInstall(true);
        // an installed app's installer asks to Update
        assertEquals(click, Shadows.shadowOf(installerWindow(service, "Update")).getPerformedActions());
    }

    @Test
    public void updateFastActivityAsksForTheAccessibilityServiceAndTheNotificationOpensUpdates() throws Exception {
        MainActivity main = startMain();
        UpdateFastActivity fast = launch(UpdateFastActivity.class, null);
        assertEquals("Updates(2)", text(fast, R.id.detail_tab1));
        fast.findViewById(R.id.manage_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        final ShadowActivity shadow = Shadows.shadowOf(fast);
        // The accessibility request is started after the click returns, so the test polls for it.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        // the accessibility settings, with the notice on top (Robolectric hands the last start first)
        Intent notice = shadow.getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadow.getNextStartedActivity().getAction());
        DialogActivity dialog = launch(DialogActivity.class, notice);
        // Dismissing the notice closes the dialog; Notes has no record, because without the
        // enabled service nothing was queued.
        dialog.findViewById(R.id.btn_dialog).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(record(NOTES));

        // Drains every recorded start so the next peek sees only what the broadcast starts.
        while (Shadows.shadowOf(mApp).getNextStartedActivity() != null) {
        }
        // Explicit broadcast to LiquReceiver with the action the update notification's tap sends.
        Intent tap = new Intent("liqu.intent.action.UPDATE_NOTIFICATION_OPEN");
        tap.setClass(mApp, LiquReceiver.class);
        mApp.sendBroadcast(tap);
        waitFor(() -> Shadows.shadowOf(mApp).peekNextStartedActivity() != null);
        assertEquals(UpdateActivity.class.getName(),
                Shadows.shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }
}
