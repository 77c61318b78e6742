package com.android.apktouch;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.liqu.market.model.App;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.activity.AppListActivity;
import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.activity.WelcomeActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Browsing from the start against the stand-in server: the Recommend tab, the Find app sub-tabs,
 * tag lists, and the empty and error states of a list.
 */
public class BrowseTest extends MarketTest {

    @Before
    public void freshCache() {
        // Answers stay cached for an hour; each test starts as a fresh install would.
        CacheManager.getInstance(mApp).cleanCache(null, null);
    }

    @After
    public void dropCache() {
        CacheManager.getInstance(mApp).cleanCache(null, null);
    }

    @Test
    public void recommendListShowsInstallStateAndTapOpensThatAppsDetail() throws Exception {
        install("com.example.chatter", 71);    // same version as offered
        install("com.example.quicknotes", 20); // older than the offered 23
        MainActivity main = startMain();
        final ListView list = (ListView) main.findViewById(R.id.list);
        waitFor(() -> names(list).size() == 5);
        assertEquals(Arrays.asList("Chatter", "Block Drop", "Quick Notes", "Dragon Realm", "Music Box"),
                names(list));
        assertEquals("Open", buttonText(list, 1));
        assertEquals("Download", buttonText(list, 2));
        assertEquals("Update", buttonText(list, 3));

        list.performItemClick(list.getAdapter().getView(3, null, list), 3, list.getItemIdAtPosition(3));
        Intent detail = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101L, detail.getLongExtra("extra_id", -1));
        assertEquals("Quick Notes", detail.getStringExtra("extra_title"));

        // the banner's second picture belongs to app 203
        final ViewGroup pager = (ViewGroup) ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0);
        waitFor(() -> pager.getChildCount() == 2);
        pager.getChildAt(1).performClick();
        assertEquals(203L, Shadows.shadowOf(mApp).getNextStartedActivity().getLongExtra("extra_id", -1));
    }

    @Test
    public void findAppSubTabListsItsCategoryAndPagesOn() throws Exception {
        mServer.catalogue().getAsJsonObject("config").addProperty("page_size", 2);
        try {
            MainActivity main = startMain();
            Fragment findApp = openTab(main, R.id.home_tab_findapp);
            ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.viewpager_findapp_tab)).getChildAt(0);
            assertEquals("Tools", ((TextView) tabs.getChildAt(1)).getText().toString());
            tabs.getChildAt(1).performClick();
            waitFor(() -> names(shownList(findApp)).equals(Arrays.asList("Quick Notes", "Torch")));
            assertEquals("Tools", ((TextView) main.findViewById(R.id.title_txt)).getText().toString());

            final ListView list = shownList(findApp);
            swipeUp(list);
            waitFor(() -> names(list).size() == 4);
            assertEquals(Arrays.asList("Quick Notes", "Torch", "File Box", "Calc Pro"), names(list));
            assertEquals("No more items", footerText(list));
        } finally {
            mServer.catalogue().getAsJsonObject("config").addProperty("page_size", 5);
        }
    }

    @Test
    public void tagChipOpensAppListActivityWithTheTagsApps() throws Exception {
        MainActivity main = startMain();
        Fragment findApp = openTab(main, R.id.home_tab_findapp);
        waitFor(() -> names(shownList(findApp)).size() > 0);
        ViewGroup chips = (ViewGroup) ((ViewGroup) shownList(findApp).getParent()).getChildAt(0);
        TextView free = (TextView) chips.getChildAt(1);
        assertEquals("Free", free.getText().toString());
        free.performClick();

        Intent intent = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), intent.getComponent().getClassName());
        AppListActivity tagList = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        assertEquals("Free", ((TextView) tagList.findViewById(R.id.title_txt)).getText().toString());
        final ListView list = (ListView) tagList.findViewById(R.id.list);
        waitFor(() -> names(list).size() == 5);
        assertEquals(Arrays.asList("Chatter", "Block Drop", "Quick Notes", "Book Shelf", "Torch"), names(list));
    }

    @Test
    public void emptyCategoryShowsAnEmptyListWithNoMoreItems() throws Exception {
        JsonArray apps = mServer.catalogue().getAsJsonArray("apps");
        List<JsonElement> all = new ArrayList<JsonElement>();
        for (JsonElement app : apps) {
            all.add(app);
        }
        for (JsonElement app : all) {
            if (app.getAsJsonObject().get("cat").getAsInt() == 14) {
                apps.remove(app);
            }
        }
        try {
            MainActivity main = startMain();
            Fragment findApp = openTab(main, R.id.home_tab_findapp);
            ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.viewpager_findapp_tab)).getChildAt(0);
            assertEquals("Reading", ((TextView) tabs.getChildAt(4)).getText().toString());
            tabs.getChildAt(4).performClick();
            waitFor(() -> "Reading".equals(((TextView) main.findViewById(R.id.title_txt)).getText().toString())
                    && "No more items".equals(footerText(shownList(findApp))));
            View page = (View) shownList(findApp).getParent().getParent();
            assertTrue(names(shownList(findApp)).isEmpty());
            assertTrue(shownList(findApp).isShown());
            assertFalse(page.findViewById(R.id.fullscreen_loading_root).isShown());
            assertFalse(page.findViewById(R.id.fullscreen_error_root).isShown());
        } finally {
            while (apps.size() > 0) {
                apps.remove(0);
            }
            for (JsonElement app : all) {
                apps.add(app);
            }
        }
    }

    @Test
    public void failingRequestShowsErrorViewAndRetryLoads() throws Exception {
        MainActivity main = startMain();
        Fragment findApp = openTab(main, R.id.home_tab_findapp);
        waitFor(() -> names(shownList(findApp)).size() > 0);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.viewpager_findapp_tab)).getChildAt(0);

        ServerSocket socket = new ServerSocket(0);
        String deadPort = String.valueOf(socket.getLocalPort());
        socket.close();
        System.setProperty("http.proxyPort", deadPort); // the network is gone
        tabs.getChildAt(3).performClick();              // Media
        final View[] error = new View[1];
        waitFor(() -> {
            ListView media = shownList(findApp);
            error[0] = media == null ? null : ((View) media.getParent().getParent()).findViewById(R.id.fullscreen_error_root);
            return error[0] != null && error[0].isShown();
        });
        assertFalse(shownList(findApp).isShown());

        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort())); // back again
        error[0].findViewById(R.id.btn_retry).performClick();
        waitFor(() -> names(shownList(findApp)).equals(Arrays.asList("Music Box", "Video Play")));
        assertFalse(error[0].isShown());
        assertTrue(shownList(findApp).isShown());
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity startMain() throws Exception {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        final ShadowActivity shadow = Shadows.shadowOf(welcome);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadow.getNextStartedActivity()).setup().get();
    }

    /** Taps the Find app tab and waits for its category sub-tabs. */
    private static Fragment openTab(MainActivity main, int tabId) throws Exception {
        main.findViewById(tabId).performClick();
        final Fragment tab = main.getSupportFragmentManager().findFragmentByTag("TAG2");
        waitFor(() -> {
            ViewGroup strip = (ViewGroup) main.findViewById(R.id.viewpager_findapp_tab);
            return ((ViewGroup) strip.getChildAt(0)).getChildCount() > 1;
        });
        return tab;
    }

    /** The list of the sub-tab that is showing. */
    private static ListView shownList(Fragment tab) {
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f.isVisible() && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof App) {
                names.add(((App) item).mName);
            }
        }
        return names;
    }

    private static String buttonText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.download_button)).getText().toString();
    }

    private static String footerText(ListView list) {
        if (list == null || list.getFooterViewsCount() == 0) {
            return null;
        }
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        TextView text = (TextView) footer.findViewById(R.id.load_txt);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        Shadows.shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /** A finger drags the list upwards, as when reading on to its end. */
    private static void swipeUp(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() - 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - 200, 0));
    }
}
