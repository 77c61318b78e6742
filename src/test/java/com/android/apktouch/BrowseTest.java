package com.android.apktouch;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.activity.AppListActivity;
import com.android.apktouch.ui.activity.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Browsing from the start against the stand-in server: the Recommend tab, the Find app sub-tabs,
 * tag lists, and the empty and error states of a list.
 */
public class BrowseTest extends MarketTest {

    @Test
    public void recommendListShowsInstallStateAndTapOpensThatAppsDetail() throws Exception {
        install(packageInfo("com.example.chatter", 71));    // same version as offered
        install(packageInfo("com.example.quicknotes", 20)); // older than the offered 23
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
        mServer.catalogue().addProperty("page_size", 2);
        try {
            MainActivity main = startMain();
            Fragment findApp = openFindApp(main);
            assertEquals("Tools", subTab(main, 1).getText().toString());
            subTab(main, 1).performClick();
            waitFor(() -> names(shownList(findApp)).equals(Arrays.asList("Quick Notes", "Torch")));
            assertEquals("Tools", text(main, R.id.title_txt));

            final ListView list = shownList(findApp);
            swipeUp(list);
            waitFor(() -> names(list).size() == 4);
            assertEquals(Arrays.asList("Quick Notes", "Torch", "File Box", "Calc Pro"), names(list));
            assertEquals("No more items", footerText(list));
        } finally {
            mServer.catalogue().addProperty("page_size", 5);
        }
    }

    @Test
    public void tagChipOpensAppListActivityWithTheTagsApps() throws Exception {
        MainActivity main = startMain();
        Fragment findApp = openFindApp(main);
        waitFor(() -> names(shownList(findApp)).size() > 0);
        ViewGroup chips = (ViewGroup) ((ViewGroup) shownList(findApp).getParent()).getChildAt(0);
        TextView free = (TextView) chips.getChildAt(1);
        assertEquals("Free", free.getText().toString());
        free.performClick();

        Intent intent = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), intent.getComponent().getClassName());
        AppListActivity tagList = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        assertEquals("Free", text(tagList, R.id.title_txt));
        final ListView list = (ListView) tagList.findViewById(R.id.list);
        waitFor(() -> names(list).size() == 5);
        assertEquals(Arrays.asList("Chatter", "Block Drop", "Quick Notes", "Book Shelf", "Torch"), names(list));
    }

    @Test
    public void emptyCategoryShowsAnEmptyListWithNoMoreItems() throws Exception {
        JsonArray all = mServer.catalogue().getAsJsonArray("apps");
        JsonArray others = new JsonArray();
        for (JsonElement app : all) {
            if (app.getAsJsonObject().get("cat").getAsInt() != 14) {
                others.add(app);
            }
        }
        mServer.catalogue().add("apps", others);
        try {
            MainActivity main = startMain();
            Fragment findApp = openFindApp(main);
            assertEquals("Reading", subTab(main, 4).getText().toString());
            subTab(main, 4).performClick();
            waitFor(() -> "Reading".equals(text(main, R.id.title_txt))
                    && "No more items".equals(footerText(shownList(findApp))));
            View page = (View) shownList(findApp).getParent().getParent();
            assertTrue(names(shownList(findApp)).isEmpty());
            assertTrue(shownList(findApp).isShown());
            assertFalse(page.findViewById(R.id.fullscreen_loading_root).isShown());
            assertFalse(page.findViewById(R.id.fullscreen_error_root).isShown());
        } finally {
            mServer.catalogue().add("apps", all);
        }
    }

    @Test
    public void failingRequestShowsErrorViewAndRetryLoads() throws Exception {
        MainActivity main = startMain();
        Fragment findApp = openFindApp(main);
        waitFor(() -> names(shownList(findApp)).size() > 0);

        ServerSocket socket = new ServerSocket(0);
        String deadPort = String.valueOf(socket.getLocalPort());
        socket.close();
        System.setProperty("http.proxyPort", deadPort); // the network is gone
        subTab(main, 3).performClick();                 // Media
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

    private static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the Find app tab and waits for its category sub-tabs. */
    private static Fragment openFindApp(MainActivity main) throws Exception {
        main.findViewById(R.id.home_tab_findapp).performClick();
        waitFor(() -> subTab(main, 1) != null);
        return main.getSupportFragmentManager().findFragmentByTag("TAG2");
    }

    /** The Find app tab's category sub-tab at this position. */
    private static TextView subTab(MainActivity main, int position) {
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.viewpager_findapp_tab);
        return (TextView) ((ViewGroup) strip.getChildAt(0)).getChildAt(position);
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

    private static String buttonText(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.download_button);
    }

    private static String footerText(ListView list) {
        if (list == null || list.getFooterViewsCount() == 0) {
            return null;
        }
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        TextView text = (TextView) footer.findViewById(R.id.load_txt);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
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
