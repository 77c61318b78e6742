/*
 * Drives the market's browsing screens under Robolectric against mServer, whose catalogue JSON
 * several tests change for one case and restore in a finally block. Screens are built with
 * Robolectric.buildActivity, and because lists load asynchronously each check polls with waitFor
 * before asserting. Network failures come from pointing the http.proxyPort system property at a
 * port with no listener, or at a server that sends an empty body, and then pointing it back at
 * mServer. The private helpers at the end find the tab strips, the list on show, row buttons and
 * the footer.
 */
package com.android.apktouch;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.activity.AppListActivity;
import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.fragment.AppListFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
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

    @Test
    public void recommendListShowsInstallStateAndTapOpensThatAppsDetail() throws Exception {
        // Installed versions set the row states: an equal version code shows Open, an older one
        // Update, and no install Download.
        install(packageInfo("com.example.chatter", 71));    // same version as offered
        install(packageInfo("com.example.quicknotes", 20)); // older than the offered 23
        MainActivity main = startMain();
        final ListView list = (ListView) main.findViewById(R.id.list);
        waitFor(() -> names(list).size() == 5);
        assertEquals(Arrays.asList("Chatter", "Block Drop", "Quick Notes", "Dragon Realm", "Music Box"),
                names(list));
        // Adapter positions run one ahead of names(), so positions 1 to 3 are Chatter, Block Drop
        // and Quick Notes.
        assertEquals("Open", buttonText(list, 1));
        assertEquals("Download", buttonText(list, 2));
        assertEquals("Update", buttonText(list, 3));

        // performItemClick takes the clicked view, its position and its id; a freshly built row
        // view is passed as the view.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, list.getItemIdAtPosition(3));
        Intent detail = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101L, detail.getLongExtra("extra_id", -1));
        assertEquals("Quick Notes", detail.getStringExtra("extra_title"));

        // the banner's second picture belongs to app 203
        final ViewGroup pager = (ViewGroup) ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0);
        // The pager is the banner's first child, polled until both pictures are added.
        waitFor(() -> pager.getChildCount() == 2);
        pager.getChildAt(1).performClick();
        assertEquals(203L, Shadows.shadowOf(mApp).getNextStartedActivity().getLongExtra("extra_id", -1));
    }

    @Test
    public void findAppSubTabListsItsCategoryAndPagesOn() throws Exception {
        // With pages of two, the Tools category needs a second request to show all four of its
        // apps.
        mServer.catalogue().addProperty("page_size", 2);
        try {
            MainActivity main = startMain();
            Fragment findApp = openFindApp(main);
            assertEquals("Tools", subTab(main, 1).getText().toString());
            subTab(main, 1).performClick();
            waitFor(() -> names(shownList(findApp)).equals(Arrays.asList("Quick Notes", "Torch")));
            assertEquals("Tools", text(main, R.id.title_txt));

            final ListView list = shownList(findApp);
            // The upward drag reaches the end of the list and loads the next page, after which the
            // footer reports no more items.
            swipeUp(list);
            waitFor(() -> names(list).size() == 4);
            assertEquals(Arrays.asList("Quick Notes", "Torch", "File Box", "Calc Pro"), names(list));
            assertEquals("No more items", footerText(list));
        } finally {
            // Puts back the page size of 5 that the other tests expect.
            mServer.catalogue().addProperty("page_size", 5);
        }
    }

    @Test
    public void tagChipOpensAppListActivityWithTheTagsApps() throws Exception {
        MainActivity main = startMain();
        Fragment findApp = openFindApp(main);
        waitFor(() -> names(shownList(findApp)).size() > 0);
        // The tag chips sit in the first child of the list's parent, and chip 1 must be Free.
        ViewGroup chips = (ViewGroup) ((ViewGroup) shownList(findApp).getParent()).getChildAt(0);
        TextView free = (TextView) chips.getChildAt(1);
        assertEquals("Free", free.getText().toString());
        free.performClick();

        // The chip starts AppListActivity; the test builds it from that intent to check what it
        // lists.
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
        // Keeps each app whose cat is not 14, which the test expects to leave the Reading sub-tab
        // with no apps; the original array is put back in finally.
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
            // The footer text shows that loading finished, which an empty list alone would not
            // show.
            waitFor(() -> "Reading".equals(text(main, R.id.title_txt))
                    && "No more items".equals(footerText(shownList(findApp))));
            // The page holding the list and its loading and error overlays is two parents up.
            View page = (View) shownList(findApp).getParent().getParent();
            assertTrue(names(shownList(findApp)).isEmpty());
            assertTrue(shownList(findApp).isShown());
            // An empty answer must show the list, not the loading or error views.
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

        // A port that is taken and released at once has no listener, so pointing the proxy there
        // makes every request fail to connect.
        ServerSocket socket = new ServerSocket(0);
        String deadPort = String.valueOf(socket.getLocalPort());
        socket.close();
        System.setProperty("http.proxyPort", deadPort); // the network is gone
        subTab(main, 3).performClick();                 // Media
        // An array holds the error view so the lambda, which may capture only effectively final
        // locals, can pass it out.
        final View[] error = new View[1];
        waitFor(() -> {
            ListView media = shownList(findApp);
            // The Media list may not exist yet while its tab loads, hence the null check.
            error[0] = media == null ? null : ((View) media.getParent().getParent()).findViewById(R.id.fullscreen_error_root);
            return error[0] != null && error[0].isShown();
        });
        assertFalse(shownList(findApp).isShown());

        // With the proxy back on mServer, the retry button on the same error view loads Media's
        // two apps.
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort())); // back again
        error[0].findViewById(R.id.btn_retry).performClick();
        waitFor(() -> names(shownList(findApp)).equals(Arrays.asList("Music Box", "Video Play")));
        assertFalse(error[0].isShown());
        assertTrue(shownList(findApp).isShown());
    }

    @Test
    public void pullToRefreshKeepsOneListPerCategory() throws Exception {
        MainActivity main = startMain();
        // Find app's Tools and Games' Puzzle, each refreshed once
        Object[][] tabs = {
            {R.id.home_tab_findapp, "TAG2", R.id.viewpager_findapp_tab, Arrays.asList("Quick Notes", "Torch", "File Box", "Calc Pro")},
            {R.id.home_tab_games, "TAG3", R.id.viewpager_dynamic_tab, Arrays.asList("Block Drop", "Word Grid")},
        };
        // Each row holds the tab view id, the host fragment tag, the tab strip id and the expected
        // list of sub-tab 1.
        for (Object[] tab : tabs) {
            main.findViewById((Integer) tab[0]).performClick();
            final Fragment host = main.getSupportFragmentManager().findFragmentByTag((String) tab[1]);
            final ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById((Integer) tab[2])).getChildAt(0);
            // Sub-tabs are added after the categories load, so the strip is polled until sub-tab 1
            // exists.
            waitFor(() -> strip.getChildCount() > 1);
            strip.getChildAt(1).performClick();
            waitFor(() -> names(shownList(host)).equals(tab[3]));
            // Counts the child fragments after one category was opened, for comparison after the
            // refresh.
            int lists = host.getChildFragmentManager().getFragments().size(); // All and the category

            SwipeRefreshLayout swipe = (SwipeRefreshLayout) host.getView().findViewById(R.id.swipeRefreshLayout);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            // The refresh, called through the listener kept in the layout's private mListener
            // field, must return the strip to sub-tab 0.
            waitFor(() -> ((CompoundButton) strip.getChildAt(0)).isChecked());
            strip.getChildAt(1).performClick();
            waitFor(() -> names(shownList(host)).equals(tab[3]));
            // Opening the category again after the refresh must reuse its list rather than add a
            // second one.
            assertEquals(lists, host.getChildFragmentManager().getFragments().size());
        }
    }

    @Test
    public void emptyAnswerShowsTheDataErrorAndItsRetryLoads() throws Exception {
        // A JDK HttpServer on a free loopback port answers every path with 200 and no body (length
        // -1).
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
            AppListFragment fragment = openList("nodeid=13", 0);
            final View dataError = fragment.getView().findViewById(R.id.fullscreen_data_error_root);
            // An empty body must show the data error view, not the network error view.
            waitFor(dataError::isShown);

            System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
            dataError.findViewById(R.id.btn_load_data_retry).performClick();
            waitFor(() -> names(fragment.getListView()).equals(Arrays.asList("Music Box", "Video Play")));
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
            // Restores the proxy and stops the server even if a wait times out.
            empty.stop(0);
        }
    }

    @Test
    public void anotherPeriodOrAddressListsOnlyItsOwnApps() throws Exception {
        // the week's answer, asked for just before the month's, is dropped
        final AppListFragment rank = openList("nodeid=13&orderby=", AppListFragment.VIEW_TYPE_RANK);
        // Two quick changes of period; only the answer for the last one may reach the list.
        rank.setUrl("week");
        rank.setUrl("month");
        // Reads CacheManager's private list of pending requests to learn when none is left for
        // this fragment.
        final List<?> pending = (List<?>) ReflectionHelpers.getField(CacheManager.getInstance(mApp), "mPending");
        waitFor(() -> {
            // Iterated while holding the list's own monitor.
            synchronized (pending) {
                return pending.stream().noneMatch(task -> ReflectionHelpers.getField(task, "mListener") == rank);
            }
        });
        assertEquals(Arrays.asList("Music Box", "Video Play"), names(rank.getListView()));

        // a new address after a first page starts again from its own first page
        mServer.catalogue().addProperty("page_size", 2);
        try {
            final AppListFragment list = openList("nodeid=11", 0);
            waitFor(() -> names(list.getListView()).size() == 2);
            // After the first page of nodeid=11, seturl switches to a full nodeid=13 address; the
            // list must then show only that address's two apps, not add them to the old page.
            list.seturl("http://api.example/request_v3.php?op=app_list&nodeid=13");
            waitFor(() -> names(list.getListView()).equals(Arrays.asList("Music Box", "Video Play")));
        } finally {
            mServer.catalogue().addProperty("page_size", 5);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The list of an AppListActivity for this filter of the app_list op. */
    private static AppListFragment openList(String filter, int viewType) {
        // Builds the request address from the filter, passes it with the view type, and sets up
        // the activity before searching its fragments.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppListActivity.class)
                .putExtra("extra_url", "http://api.example/request_v3.php?op=app_list&" + filter)
                .putExtra(AppListFragment.EXTRA_VIEW_TYPE, viewType);
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppListFragment) {
                return (AppListFragment) f;
            }
        }
        // Fails the calling test when the activity holds no AppListFragment.
        throw new AssertionError("no list");
    }

    private static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the Find app tab and waits for its category sub-tabs. */
    private static Fragment openFindApp(MainActivity main) throws Exception {
        main.findViewById(R.id.home_tab_findapp).performClick();
        // Sub-tab 1 exists only once the categories are loaded.
        waitFor(() -> subTab(main, 1) != null);
        // TAG2 is the tag under which MainActivity holds the Find app fragment.
        return main.getSupportFragmentManager().findFragmentByTag("TAG2");
    }

    /** The Find app tab's category sub-tab at this position. */
    private static TextView subTab(MainActivity main, int position) {
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.viewpager_findapp_tab);
        // The strip's first child holds one view per sub-tab, in order.
        return (TextView) ((ViewGroup) strip.getChildAt(0)).getChildAt(position);
    }

    /** The list of the sub-tab that is showing. */
    private static ListView shownList(Fragment tab) {
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            // Returns the list of the first child fragment that is visible and has a view, or null
            // while there is none, which the callers poll through.
            if (f.isVisible() && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    private static String buttonText(ListView list, int position) {
        // Builds a row view for the position and reads the text of its download button.
        return text(list.getAdapter().getView(position, null, list), R.id.download_button);
    }

    private static String footerText(ListView list) {
        // Null when no list is showing yet or the list has no footer.
        if (list == null || list.getFooterViewsCount() == 0) {
            return null;
        }
        // The footer is the adapter's last item, since a ListView wraps its adapter with the
        // footer views placed after the data.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        TextView text = (TextView) footer.findViewById(R.id.load_txt);
        // A hidden footer text counts as none.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** A finger drags the list upwards, as when reading on to its end. */
    private static void swipeUp(View v) {
        // Starts 10 px above the bottom at the horizontal middle and drags 200 px up over 60 ms in
        // three moves.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() - 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - 200, 0));
    }
}
