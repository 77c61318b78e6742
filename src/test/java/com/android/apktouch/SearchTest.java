/*
 * Drives SearchActivity and checks what its fragments show and what DatabaseHelper keeps as search
 * history. Each test builds the activity and acts through its views: typed text, the search
 * button, list clicks, hot-word cells and suggestion rows. It then uses waitFor to run the main
 * looper until the stub server's answer reaches the result tab. The helpers find fragments by
 * type, read app names from the result list's adapter and history texts from the start page's
 * adapter, and read the stored history back from the database.
 */
package com.android.apktouch;

import android.content.Intent;
import android.liqu.market.model.SearchHistory;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.activity.SearchActivity;
import com.android.apktouch.ui.fragment.AppListFragment;
import com.android.apktouch.ui.fragment.SearchHotFragment;
import com.android.apktouch.ui.fragment.SearchResultFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Search: from the title bar's search icon or a keyword intent to SearchActivity, its
 * history page and its paged results from the stand-in server.
 */
public class SearchTest extends MarketTest {

    /** Matches of "kids" in the catalogue, hottest first (one page). */
    private static final List<String> KIDS = Arrays.asList("Block Drop", "Speed Kart", "Book Shelf", "Word Grid");

    /**
     * Returns the first attached fragment of the given type, or null while none is attached yet;
     * results depends on that null before the result tab exists.
     */
    private static <T extends Fragment> T fragment(SearchActivity search, Class<T> type) {
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Names of the apps the result tab lists. */
    private static List<String> results(SearchActivity search) {
        // Before the result tab exists, names gets null and returns an empty list, so waits on a
        // non-empty result keep looping instead of throwing.
        AppListFragment list = fragment(search, AppListFragment.class);
        return names(list == null ? null : list.getListView());
    }

    /** The history rows the start page lists. */
    private static List<String> history(SearchActivity search) {
        List<String> texts = new ArrayList<>();
        // Unlike results, this dereferences the SearchHotFragment at once, so it must only be
        // called once the start page is attached; adapter items that are not SearchHistory are
        // skipped.
        ListAdapter adapter = fragment(search, SearchHotFragment.class).getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof SearchHistory) {
                texts.add(((SearchHistory) adapter.getItem(i)).mText);
            }
        }
        return texts;
    }

    /**
     * Fills the field and clicks the button as a user does; the answer comes later, so callers
     * follow this with waitFor.
     */
    private static void typeAndSearch(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.edit_search)).setText(text);
        search.findViewById(R.id.btn_search).performClick();
    }

    /** Scrolls the result list to its end, as the user does to page on. */
    private static void scrollResultsToEnd(SearchActivity search) {
        // Selecting the last position (4 when five rows are shown) and then reporting
        // SCROLL_STATE_IDLE to the list itself imitates the user stopping at the end; the cast
        // requires the list class to implement OnScrollListener.
        ListView list = fragment(search, AppListFragment.class).getListView();
        list.setSelection(list.getAdapter().getCount() - 1);
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private List<String> storedHistory() {
        List<String> texts = new ArrayList<>();
        // Reads up to ten entries straight from the database, apart from any screen; the
        // assertions expect the newest keyword first.
        for (SearchHistory h : new DatabaseHelper(mApp).getSearchHistoryList(10)) {
            texts.add(h.mText);
        }
        return texts;
    }

    @Test
    public void keywordSearchListsMatchingAppsStoresItAndOpensDetail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking set_confirm must start SearchActivity, and that started intent is what builds
        // the search screen, so it receives exactly what MainActivity sent.
        main.findViewById(R.id.set_confirm).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();

        typeAndSearch(search, "kids");
        waitFor(() -> !results(search).isEmpty());
        assertEquals(KIDS, results(search));
        assertEquals(Arrays.asList("kids"), storedHistory());

        ListView list = fragment(search, AppListFragment.class).getListView();
        // The shadow gives an adapter position, while getChildAt counts only laid-out rows, so the
        // first visible position is subtracted to get the child index.
        int position = Shadows.shadowOf(list).findIndexOfItemContainingText("Speed Kart");
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Intent detail = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Speed Kart", detail.getStringExtra("extra_title"));
    }

    @Test
    public void historyEntrySearchesAgainAndClearingEmptiesIt() throws Exception {
        // Two entries stored before the screen opens; the start page lists them newest first, so
        // "kids" comes before "note".
        DatabaseHelper db = new DatabaseHelper(mApp);
        for (String text : new String[] {"note", "kids"}) {
            SearchHistory h = new SearchHistory();
            h.mText = text;
            db.addToSearchHistory(h);
        }
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor(() -> !history(search).isEmpty());
        assertEquals(Arrays.asList("kids", "note"), history(search));

        Shadows.shadowOf(fragment(search, SearchHotFragment.class).getListView()).clickFirstItemContainingText("note");
        waitFor(() -> !results(search).isEmpty());
        assertEquals(Arrays.asList("Quick Notes"), results(search));
        // Searching "note" again puts it ahead of "kids" in the stored history.
        assertEquals(Arrays.asList("note", "kids"), storedHistory());

        // A fresh screen reloads the history from the database; clear_hack is shown only while
        // entries exist, and clicking it empties both the page and the database.
        final SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor(() -> history(again).size() == 2);
        View clear = again.findViewById(R.id.clear_hack);
        assertTrue(clear.isShown());
        clear.performClick();
        waitFor(() -> history(again).isEmpty());
        assertFalse(clear.isShown());
        assertTrue(storedHistory().isEmpty());
    }

    @Test
    public void emptyKeywordRefusedAndNoMatchShowsEmptyView() throws Exception {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Whitespace-only input is refused with a toast: the start page stays and nothing is
        // stored.
        typeAndSearch(search, "   ");
        assertEquals(search.getString(R.string.toast_search_input_keyword), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment(search, SearchHotFragment.class).getView().isShown());
        assertTrue(storedHistory().isEmpty());

        typeAndSearch(search, "zzz");
        final SearchResultFragment result = fragment(search, SearchResultFragment.class);
        // The server answers "nothing" (1010): the fragment's own empty stub (a child of its root,
        // over the result pager) is inflated and shown.
        final ViewGroup root = (ViewGroup) result.getView();
        // Child 2 of the fragment's root stays a ViewStub until the empty view is inflated in its
        // place.
        waitFor(() -> !(root.getChildAt(2) instanceof ViewStub));
        assertTrue(result.getEmptyView().isShown());
        assertEquals(root, result.getEmptyView().getParent());
    }

    @Test
    public void hotWordsShowAboveTheHistoryAndOneSearches() throws Exception {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView list = fragment(search, SearchHotFragment.class).getListView();
        // Position 0 is built directly through the adapter, outside the list's layout; its cells
        // are added only when the hot words arrive, hence the wait on the child count.
        final ViewGroup hot = (ViewGroup) list.getAdapter().getView(0, null, list);
        waitFor(() -> hot.getChildCount() > 0);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < hot.getChildCount(); i++) {
            words.add(text(hot.getChildAt(i), R.id.text));
        }
        assertEquals(Arrays.asList("Chatter", "Block Drop", "Quick Notes", "Dragon Realm", "Music Box", "Ninja Run"), words);

        // Cell 3 is "Dragon Realm" in the order asserted above, so the click must search for and
        // store that word.
        hot.getChildAt(3).performClick();
        waitFor(() -> !results(search).isEmpty());
        assertEquals(Arrays.asList("Dragon Realm"), results(search));
        assertEquals(Arrays.asList("Dragon Realm"), storedHistory());
    }

    @Test
    public void typedTextShowsSuggestionsAndOneSearches() throws Exception {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edit_search)).setText("bo");
        final View suggestions = search.findViewById(R.id.suggest_root);
        waitFor(suggestions::isShown);
        ListView list = (ListView) search.findViewById(R.id.suggest_list);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("Music Box", "File Box", "Book Shelf"), names);

        // Picking a suggestion searches for it, hides the panel and stores it.
        Shadows.shadowOf(list).clickFirstItemContainingText("File Box");
        waitFor(() -> !results(search).isEmpty());
        assertEquals(Arrays.asList("File Box"), results(search));
        assertFalse(suggestions.isShown());
        assertEquals(Arrays.asList("File Box"), storedHistory());
    }

    @Test
    public void keywordFromIntentSearchesAtOnce() throws Exception {
        // The intent SearchWindowPage sends for a typed keyword.
        Intent intent = new Intent(mApp, SearchActivity.class).putExtra("KEYWORD", "kids");
        // The KEYWORD extra starts the search during setup with no click; the field shows the
        // keyword and the start page is hidden.
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        waitFor(() -> !results(search).isEmpty());
        assertEquals(KIDS, results(search));
        assertEquals("kids", ((EditText) search.findViewById(R.id.edit_search)).getText().toString());
        assertFalse(fragment(search, SearchHotFragment.class).getView().isShown());
    }

    @Test
    public void retryOfAFailedSearchAsksForTheWholeKeyword() throws Exception {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Port 0 takes a free port; closing it leaves nothing listening there, so every request
        // through that proxy port fails to connect.
        ServerSocket socket = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort())); // the network is gone
        socket.close();
        try {
            typeAndSearch(search, "with friends");
            // The result tab may not be attached yet, hence the null check before looking up its
            // error view.
            waitFor(() -> fragment(search, AppListFragment.class) != null
                    && fragment(search, AppListFragment.class).getView().findViewById(R.id.fullscreen_error_root).isShown());
        } finally {
            // The stub server's port goes back even when the wait fails, so the retry and later
            // requests reach it again.
            System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        }
        fragment(search, AppListFragment.class).getView().findViewById(R.id.btn_retry).performClick();
        waitFor(() -> !results(search).isEmpty());
        // These are the matches of "with friends", so the retry must send the whole keyword rather
        // than part of it.
        assertEquals(Arrays.asList("Chatter", "Dragon Realm"), results(search));
    }

    @Test
    public void laterSearchPagesAfterAnEarlierOneReachedItsEnd() throws Exception {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The first page shows 5 rows and scrolling to the end loads the second 5, so this search
        // reaches its end.
        typeAndSearch(search, "offline");  // 10 matches: two pages of 5
        waitFor(() -> results(search).size() == 5);
        scrollResultsToEnd(search);
        waitFor(() -> results(search).size() == 10);

        typeAndSearch(search, "free");  // 8 matches
        // The new keyword's first page starts with "Chatter" and holds 5 of its 8 matches;
        // scrolling must still bring the remaining 3 even though the earlier search reached its
        // end.
        waitFor(() -> results(search).size() == 5 && results(search).get(0).equals("Chatter"));
        scrollResultsToEnd(search);
        waitFor(() -> results(search).size() == 8);
    }
}
