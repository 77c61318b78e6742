// Stand-in for the device (the start command, mvn -Pstart test): Robolectric runs the manifest's launcher activity, prints the screen's texts and draws it to a PNG.
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stub.market.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, as a device does it: the market's server is the local stand-in
 * (behind the JVM proxy setting), the launcher activity is started through the package's launch
 * intent, the activities it starts are started in turn, and the prompts it shows are answered
 * as a user who allows them. When no activity has been started for 8 s, the texts of the shown
 * activity are printed and it is drawn to {@code screen} (a PNG's path).
 * <p>
 * {@code activity} (an activity of the manifest, full or short name) with {@code extras}
 * ({@code key=value,key:int=1,key:long=2,key:boolean=true}) opens instead of the launcher.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = {Device.Wallpaper.class, Device.RealTabHost.class,
        Device.RealTabSpec.class, Device.RealActivityGroup.class, Device.RealTabActivity.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {

    private Application mApp;
    private ShadowActivity.PermissionsRequest mAnswered;

    @Test
    public void start() throws Exception {
        ApiServer.startAsProxy();
        Device.realTabs();
        mApp = RuntimeEnvironment.getApplication();
        PackageManager pm = mApp.getPackageManager();
        // the user allows installs from this source in the settings the program sends them to
        shadowOf(pm).setCanRequestPackageInstalls(true);

        Intent intent;
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            Set<String> launchers = new HashSet<String>();
            for (ResolveInfo launcher : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName()), 0)) {
                launchers.add(launcher.activityInfo.name);
            }
            intent = pm.getLaunchIntentForPackage(mApp.getPackageName())
                    .setClassName(mApp, manifestActivity(pm, launchers::contains));
        } else {
            intent = new Intent().setClassName(mApp,
                    manifestActivity(pm, n -> n.equals(name) || n.endsWith("." + name)));
            putExtras(intent, System.getProperty("extras", ""));
        }

        ActivityController<? extends Activity> shown = open(intent);
        long last = System.currentTimeMillis();
        long clock = last;
        while (System.currentTimeMillis() - last < 8000) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
            clock = now;
            answerPrompt(shown.get());
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            if (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(mApp.getPackageName())) {
                System.out.println("(started outside the program: " + next + ")");
                continue;
            }
            shown.pause().stop();
            if (shown.get().isFinishing()) {
                shown.destroy();
            }
            shown = open(next);
            last = System.currentTimeMillis();
        }

        View root = shown.get().getWindow().getDecorView();
        System.out.println("== " + shown.get().getClass().getName());
        printTexts(root);
        File png = new File(System.getProperty("screen", "target/screen.png"));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screen: " + png.getAbsolutePath());
    }

    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        System.out.println("-> " + type.getName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Grants what the activity asked for at its last prompt, as a user who allows it. */
    private void answerPrompt(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == mAnswered) {
            return;
        }
        mAnswered = request;
        shadowOf(mApp).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The manifest's first activity whose name passes (Robolectric orders launchers by name; a device doesn't). */
    private String manifestActivity(PackageManager pm, Predicate<String> wanted) throws Exception {
        for (ActivityInfo info : pm.getPackageInfo(mApp.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (wanted.test(info.name)) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("no such activity in the manifest");
    }

    private static void putExtras(Intent intent, String extras) {
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (key.endsWith(":int")) {
                intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else if (key.endsWith(":long")) {
                intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
            } else if (key.endsWith(":boolean")) {
                intent.putExtra(key.substring(0, key.length() - 8), Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
