package com.android.apktouch;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stub.market.ApiServer;

/**
 * Base of the tests: the stand-in API server behind the JVM's proxy setting, the permissions a
 * user grants at the start, mounted storage emptied, and a wait that runs the main looper while
 * the network threads work. Singletons that hold the first test's context (Settings, the local
 * broadcasts, FileProvider's paths) and MarketConstants.PATH_ROOT outlive a test in the sandbox's
 * class loader: each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MarketTest {

    protected Application mApp;
    protected ApiServer mServer;

    @Before
    public void setUpMarket() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        mServer = ApiServer.startAsProxy();
        mApp = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        Shadows.shadowOf(mApp.getPackageManager()).setCanRequestPackageInstalls(true);
        File root = new File(MarketConstants.PATH_ROOT);
        ShadowEnvironment.setExternalStorageDirectory(root.getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        delete(root);
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        staticField(Settings.class, "sInstance").set(null, null);
        staticField(LocalBroadcastManager.class, "mInstance").set(null, null);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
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
