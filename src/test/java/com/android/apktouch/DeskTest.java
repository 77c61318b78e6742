package com.android.apktouch;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.apktouch.ui.activity.AddAppListActivity;
import com.android.apktouch.ui.activity.DeskActivity;
import com.android.apktouch.ui.activity.ToolAppActivity;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The desk, the market's second launcher entry. */
@Config(shadows = {DeskTest.ShadowWallpaper.class, DeskTest.RealTabHost.class, DeskTest.RealTabSpec.class,
        DeskTest.RealActivityGroup.class, DeskTest.RealTabActivity.class})
public class DeskTest extends MarketTest {

    /** Robolectric's own shadows of these fake the tabs; these let the platform's code run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /**
     * The device's wallpaper, a plain bitmap. Robolectric's own WallpaperManager shadow names an
     * SDK 36 class and can't load under SDK 35, and has no wallpaper to give.
     */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaper {
        @Implementation
        protected Drawable getDrawable() {
            return new BitmapDrawable(Bitmap.createBitmap(480, 800, Bitmap.Config.RGB_565));
        }
    }

    private static final String NOTES = "com.example.notes";

    /** Installs a launchable app named label. */
    private void install(String packageName, String label) {
        PackageInfo info = packageInfo(packageName, 1);
        info.applicationInfo.nonLocalizedLabel = label;
        install(info);
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void toolTabShowsAnAppAddedThroughTheAddList() throws Exception {
        install(NOTES, "Notes");
        // The tabs run in a LocalActivityManager; Robolectric's activity thread can't answer the
        // SDK-sandbox check of this platform flag.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mApp, DeskActivity.class);
        ActivityController<DeskActivity> controller = Robolectric.buildActivity(DeskActivity.class, launch).setup();
        DeskActivity desk = controller.get();
        desk.getTabWidget().getChildTabViewAt(2).performClick();
        ToolAppActivity tools = (ToolAppActivity) desk.getCurrentActivity();
        GridView grid = (GridView) tools.findViewById(R.id.gv_appslist);
        int before = grid.getAdapter().getCount();
        // the add tile
        grid.performItemClick(null, before - 1, before - 1);
        Intent add = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AddAppListActivity.class.getName(), add.getComponent().getClassName());

        controller.pause();
        AddAppListActivity addList = Robolectric.buildActivity(AddAppListActivity.class, add).setup().get();
        ListView apps = (ListView) addList.findViewById(R.id.lv_apps);
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        addList.findViewById(R.id.btn_ok).performClick();
        Intent back = shadowOf(addList).getNextStartedActivity();
        assertEquals(DeskActivity.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back).resume();
        ShadowLooper.idleMainLooper();

        assertEquals(before + 1, grid.getAdapter().getCount());
        TextView name = (TextView) grid.getChildAt(before - 1).findViewById(R.id.tv_app_name);
        assertEquals("Notes", name.getText().toString());
    }
}
