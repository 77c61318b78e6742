package com.android.apktouch;

import android.content.Intent;


import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.activity.SearchActivity;
import com.android.apktouch.ui.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules the screens rest on when the system re-creates them: a screen restored without the
 * welcome screen's status sends the user back through MainActivity to the start.
 */
public class ScreenRulesTest extends MarketTest {

    private final List<ActivityController<?>> mStarted = new ArrayList<ActivityController<?>>();

    @After
    public void restoreDefaults() {
        ShadowLooper.idleMainLooper();
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            if (!mStarted.get(i).get().isDestroyed()) {
                mStarted.get(i).pause().stop().destroy();
            }
        }
        AppStatusManager.getInstance().setAppStatus(-1);
    }

    /** Opened from the desk (no splash), only the Recommend tab has been opened. */
    @Test
    public void restoredScreenOverDeskStartedMainRestartsThroughTheSplash() {
        AppStatusManager.getInstance().setAppStatus(-1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(mApp, MainActivity.class).putExtra("deskstart", true)).setup();
        mStarted.add(main);
        main.get().findViewById(R.id.set_confirm).performClick();
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class,
                Shadows.shadowOf(main.get()).getNextStartedActivity()).setup();
        mStarted.add(search);
        main.pause().stop();

        // The system re-creates the search screen: back to MainActivity, which restarts.
        search.recreate();
        Intent back = Shadows.shadowOf(search.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        main.newIntent(back);
        ShadowLooper.idleMainLooper();

        assertEquals(WelcomeActivity.class.getName(),
                Shadows.shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }
}
