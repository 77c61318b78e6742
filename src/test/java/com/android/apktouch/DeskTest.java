/*
 * Runs the desk activity and the recent-apps service under Robolectric, with the shadows listed in
 * @Config. One test checks that the service stops sending broadcasts to AlarmReceiver once it is
 * destroyed. The others open a tab of DeskActivity, read its GridView and act through the screens
 * it launches: the add list for the tool tab and the usage-access prompt for the recent tab.
 * install registers an app that launcher queries can find, so the add list has something to offer.
 */
package com.android.apktouch;

import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apktouch.receiver.AlarmReceiver;
import com.android.apktouch.service.LatestAppService;
import com.android.apktouch.ui.activity.AddAppListActivity;
import com.android.apktouch.ui.activity.DeskActivity;
import com.android.apktouch.ui.activity.LatestAppActivity;
import com.android.apktouch.ui.activity.ToolAppActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import host.Device;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The desk, the market's second launcher entry. */
@Config(shadows = {Device.Wallpaper.class, Device.RealTabHost.class, Device.RealTabSpec.class,
        Device.RealActivityGroup.class, Device.RealTabActivity.class})
public class DeskTest extends MarketTest {

    // Package of the app these tests install or give usage stats.
    private static final String NOTES = "com.example.notes";

    /** Installs a launchable app named label. */
    private void install(String packageName, String label) {
        // Version 1; only the label and the launcher entry matter here.
        PackageInfo info = packageInfo(packageName, 1);
        info.applicationInfo.nonLocalizedLabel = label;
        install(info);
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        // A MAIN/LAUNCHER activity is what makes the package show up when apps are queried by
        // launcher intent; without the filter it would be installed but not listed as launchable.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void recentAppsServiceStopsWakingWhenDestroyed() throws Exception {
        ServiceController<LatestAppService> service = Robolectric.buildService(LatestAppService.class)
                .create().startCommand(0, 1);
        // At least one wake-up proves the alarm was running before the service is destroyed.
        waitFor(() -> wakeUps() > 0);
        // A second start command before destroy checks that a repeated start leaves no alarm
        // behind.
        service.startCommand(0, 2).destroy();
        // Clearing the record leaves only broadcasts sent after destroy to be counted.
        shadowOf(mApp).clearBroadcastIntents();
        // Gives any wake-up that is still scheduled 2.5 s of real time to fire.
        Thread.sleep(2500);
        assertEquals(0, wakeUps());
    }

    /** The broadcasts sent to AlarmReceiver. */
    private long wakeUps() {
        // Copied first, so the stream counts a snapshot rather than a list that may grow while it
        // is read; broadcasts without an explicit component are skipped.
        return new ArrayList<>(shadowOf(mApp).getBroadcastIntents()).stream()
                .filter(i -> i.getComponent() != null
                        && AlarmReceiver.class.getName().equals(i.getComponent().getClassName()))
                .count();
    }

    @Test
    public void toolTabShowsAnAppAddedThroughTheAddList() throws Exception {
        install(NOTES, "Notes");
        Device.realTabs();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mApp, DeskActivity.class);
        ActivityController<DeskActivity> controller = Robolectric.buildActivity(DeskActivity.class, launch).setup();
        DeskActivity desk = controller.get();
        // Tab index 2 is the tool tab; getCurrentActivity then returns the activity embedded in
        // it.
        desk.getTabWidget().getChildTabViewAt(2).performClick();
        ToolAppActivity tools = (ToolAppActivity) desk.getCurrentActivity();
        GridView grid = (GridView) tools.findViewById(R.id.gv_appslist);
        // The count includes the add tile as the last cell, so the tile sits at position before -
        // 1.
        int before = grid.getAdapter().getCount();
        // the add tile
        grid.performItemClick(null, before - 1, before - 1);
        Intent add = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AddAppListActivity.class.getName(), add.getComponent().getClassName());

        // The desk is paused while the add list is in front, as in a real hand-off between
        // activities.
        controller.pause();
        AddAppListActivity addList = Robolectric.buildActivity(AddAppListActivity.class, add).setup().get();
        ListView apps = (ListView) addList.findViewById(R.id.lv_apps);
        // Selects the first app offered, here the one installed above.
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        addList.findViewById(R.id.btn_ok).performClick();
        Intent back = shadowOf(addList).getNextStartedActivity();
        assertEquals(DeskActivity.class.getName(), back.getComponent().getClassName());
        // The returned intent is delivered to the same desk instance before it resumes, so the
        // grid reference taken earlier must show the change.
        controller.newIntent(back).resume();
        ShadowLooper.idleMainLooper();

        // One more cell: the new app takes the slot before the add tile, which moves to the end.
        assertEquals(before + 1, grid.getAdapter().getCount());
        TextView name = (TextView) grid.getChildAt(before - 1).findViewById(R.id.tv_app_name);
        assertEquals("Notes", name.getText().toString());
    }

    @Test
    public void recentTabShowsItsGridOnceUsageAccessIsGrantedInTheSettings() throws Exception {
        // the device has the usage access screen, and the market has no access yet
        ResolveInfo usageAccess = new ResolveInfo();
        usageAccess.activityInfo = new ActivityInfo();
        usageAccess.activityInfo.packageName = "com.android.settings";
        usageAccess.activityInfo.name = "com.android.settings.UsageAccess";
        // Registering a screen for the usage-access intent gives the prompt's button something to
        // open.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), usageAccess);
        Device.realTabs();
        ActivityController<DeskActivity> controller = Robolectric.buildActivity(DeskActivity.class,
                new Intent(mApp, DeskActivity.class)).setup();
        // Tab index 1 is the recent tab; without usage access its grid has no adapter yet.
        controller.get().getTabWidget().getChildTabViewAt(1).performClick();
        LatestAppActivity recent = (LatestAppActivity) controller.get().getCurrentActivity();
        GridView grid = (GridView) recent.findViewById(R.id.gv_appslist);
        assertNull(grid.getAdapter());

        // the prompt opens the settings, the user grants access there and comes back
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.btn_dialog).performClick();
        // Adding a usage record for NOTES is how the test models the grant: from now on the recent
        // tab can read usage data.
        shadowOf(mApp.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(NOTES)
                        .setFirstTimeStamp(1).setLastTimeStamp(2).build());
        // The full pause, stop, restart and resume sequence is the return from the settings
        // screen; the grid gets its adapter only on that return.
        controller.pause().stop().restart().resume();

        assertNotNull(grid.getAdapter());
    }
}
