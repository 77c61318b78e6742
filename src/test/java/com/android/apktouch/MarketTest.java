package com.android.apktouch;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stub.market.ApiServer;

/**
 * Base of the tests: the stand-in API server behind the JVM's proxy setting, the permissions a
 * user grants at the start, and a wait that runs the main looper while the network threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MarketTest {

    protected Application mApp;
    protected ApiServer mServer;

    @Before
    public void setUpMarket() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        mServer = ApiServer.startAsProxy();
        mApp = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        Shadows.shadowOf(mApp.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
