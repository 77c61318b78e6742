package com.android.apktouch;

import android.content.Intent;
import android.widget.ListView;

import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;


import static org.junit.Assert.assertEquals;

public class StartTest extends MarketTest {

    @Test
    public void launcherReachesMainAndListsRecommendedApps() throws Exception {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        final ShadowActivity shadow = Shadows.shadowOf(welcome);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
    }
}
