package com.android.apktouch;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.liqu.market.model.App;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.android.apktouch.cache.CacheManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stub.market.ApiServer;

/**
 * Base of the tests: the stand-in API server behind the JVM's proxy setting, the permissions a
 * user grants at the start, mounted storage and the answer cache emptied, a wait that runs the
 * main looper while the network threads work, and the helpers several tests share. Singletons that hold the first test's context (Settings, the local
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
        CacheManager.getInstance(mApp).cleanCache(null, null);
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

    /** The catalogue's entry of this app id (tests may change it between requests). */
    protected JsonObject catalogueApp(int id) {
        for (JsonElement app : mServer.catalogue().getAsJsonArray("apps")) {
            if (app.getAsJsonObject().get("id").getAsInt() == id) {
                return app.getAsJsonObject();
            }
        }
        throw new AssertionError("no app " + id);
    }

    /** A package of this version, for {@link #install}. */
    protected static PackageInfo packageInfo(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    /** The package is on the device already. */
    protected void install(PackageInfo info) {
        Shadows.shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /** The system installs the package and tells so. */
    protected void installed(String packageName, int versionCode) {
        install(packageInfo(packageName, versionCode));
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
    }

    protected static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The first cell of a detail page's related apps, once they have come. */
    protected static View firstRelatedCell(Activity detail) throws Exception {
        final GridView grid = (GridView) detail.findViewById(R.id.grid_necessary);
        waitFor(() -> grid.getCount() > 0);
        return grid.getAdapter().getView(0, null, grid);
    }

    /** Names of the apps a list shows (none while it has no list or adapter). */
    protected static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof App) {
                names.add(((App) item).mName);
            }
        }
        return names;
    }

    /** The shown list row whose title reads name, or null. */
    protected static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.contentEquals(((TextView) title).getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The shown list row of the given type whose title reads name, or null. */
    protected static <T extends View> T item(ListView list, Class<T> type, String name) {
        View row = row(list, name);
        return type.isInstance(row) ? type.cast(row) : null;
    }
}
