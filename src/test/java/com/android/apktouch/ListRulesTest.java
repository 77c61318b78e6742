/*
 * Checks that an update row formats the publish date correctly, following a faked installed
 * package from MainActivity's Manager tab to the update screen. An older version is installed with
 * a real APK file, and MainActivity fills the static Helper.updateList. The update screen is then
 * started from the intent Main launched. Both activity controllers are kept in fields so the After
 * hook can tear them down.
 */
package com.android.apktouch;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.activity.UpdateActivity;
import com.android.apktouch.ui.util.DateUtil;
import com.android.apktouch.ui.util.Helper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/**
 * Rules the list rows rest on.
 */
public class ListRulesTest extends MarketTest {

    private ActivityController<MainActivity> mMain;
    private ActivityController<UpdateActivity> mUpdates;

    @After
    public void closeUpdates() {
        // The update screen is closed before Main, the reverse of the order they were opened in.
        mUpdates.pause().stop().destroy();
        mMain.pause().stop().destroy();
    }

    /** The update rows show the publish date, which arrives in seconds as the detail screen reads it. */
    @Test
    public void updateRowShowsThePublishDate() throws Exception {
        // The list is static and outlives tests; clearing it makes the wait below see this run's
        // fetch.
        Helper.updateList = null;
        File apk = new File(mApp.getCacheDir(), "notes-20.apk");
        Files.write(apk.toPath(), mServer.apk("com.example.quicknotes", 20));
        PackageInfo info = packageInfo("com.example.quicknotes", 20); // the server offers 23
        info.versionName = "2.0";
        // Both source paths point at the written APK, so the installed package is backed by a real
        // file.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        install(info);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        waitFor(() -> Helper.updateList != null);
        main.findViewById(R.id.home_tab_manager).performClick();
        main.findViewById(R.id.update_layout).performClick();
        mUpdates = Robolectric.buildActivity(UpdateActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        final ViewGroup pager = (ViewGroup) mUpdates.get().findViewById(R.id.view_pager);
        final View[] row = new View[1];
        waitFor(() -> {
            // The pager holds several pages; the one whose update-all bar is visible is the update
            // list, and its first row is taken.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View root = pager.getChildAt(i).findViewById(R.id.update_all_btn_root);
                if (root != null && root.getVisibility() == View.VISIBLE) {
                    row[0] = ((ListView) pager.getChildAt(i).findViewById(R.id.list)).getChildAt(0);
                }
            }
            return row[0] != null;
        });
        // The expected date is 1714000000 seconds multiplied by 1000, because Date takes
        // milliseconds; the row must read the value as seconds.
        assertEquals("Update time：" + DateUtil.format(new Date(1714000000L * 1000L), "yyyy-MM-dd"),
                text(row[0], R.id.update_time));
    }
}
