// Stand-in for the device's parts Robolectric fakes or can't load, shared by the start command and the tests: a plain wallpaper and the platform's own tab host.
package host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TabHost;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/** The device's parts for {@code @Config(shadows = ...)}, and {@link #realTabs} before a tab activity starts. */
public class Device {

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
     * The device's wallpaper, one plain light colour. Robolectric's own WallpaperManager shadow names an
     * SDK 36 class and can't load under SDK 35, and has no wallpaper to give.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        @Implementation
        protected Drawable getDrawable() {
            Bitmap wallpaper = Bitmap.createBitmap(480, 800, Bitmap.Config.RGB_565);
            wallpaper.eraseColor(Color.rgb(0xE8, 0xEC, 0xF0));
            return new BitmapDrawable(wallpaper);
        }
    }

    /**
     * The tabs run in a LocalActivityManager; Robolectric's activity thread can't answer the
     * SDK-sandbox check of this platform flag.
     */
    public static void realTabs() {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }
}
