package com.android.apktouch;

import android.content.Intent;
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

    @Test
    public void launcherReachesMainAndListsRecommendedApps() throws Exception {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertEquals("ApkTouch " + ApkUtil.getVersionName(mApp) + " For Android",
                text(welcome, R.id.textView_welcome));
        final ShadowActivity shadow = Shadows.shadowOf(welcome);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);

        // Back leaves only when pressed twice within three seconds.
        main.onBackPressed();
        assertEquals(mApp.getString(R.string.toast_exit_press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
