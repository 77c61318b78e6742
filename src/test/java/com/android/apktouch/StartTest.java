/*
 * Robolectric tests of the app's start. The welcome screen, built from the launcher intent, hands
 * over to MainActivity, whose recommended list fills from the server, and a double back press is
 * needed to leave. When storage permission is denied for good, the welcome screen closes instead.
 * The permission prompt's answer is fed back by hand through receiveResult, in the form the
 * platform's request intent uses.
 */
package com.android.apktouch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.liqu.market.util.ApkUtil;
import android.widget.ListView;

import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends MarketTest {

    /**
     * Extra under which the permission request intent carries the asked names; the answer has to
     * echo them back under the same key.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    @Test
    public void launcherReachesMainAndListsRecommendedApps() throws Exception {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // The header text is built from the version name that ApkUtil reads for the app's own
        // package.
        assertEquals("ApkTouch " + ApkUtil.getVersionName(mApp) + " For Android",
                text(welcome, R.id.textView_welcome));
        final ShadowActivity shadow = Shadows.shadowOf(welcome);
        // The welcome screen starts MainActivity only after some time, so the test polls with
        // peek, which leaves the intent queued for getNextStartedActivity.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.list);
        // The list fills in the background; more than two rows is taken as proof that the server's
        // list arrived.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);

        // Back leaves only when pressed twice within three seconds.
        main.onBackPressed();
        assertEquals(mApp.getString(R.string.toast_exit_press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void storageDeniedForGoodClosesTheSplash() {
        Shadows.shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // On start the splash asks for permissions, which Robolectric records as an activity
        // started for a result.
        Intent prompt = Shadows.shadowOf(welcome).getNextStartedActivityForResult().intent;

        // denied with "don't ask again": the system gives no rationale and denies at once
        Shadows.shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // The answer carries one denial per permission denied above, in the same order as the
        // names copied from the prompt.
        Intent answer = new Intent().putExtra(PERMISSION_NAMES, prompt.getStringArrayExtra(PERMISSION_NAMES))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Shadows.shadowOf(welcome).receiveResult(prompt, Activity.RESULT_OK, answer);
        assertTrue(welcome.isFinishing());
    }
}
