/*
 * Opens AppDetailActivity for catalogue ids and checks what the screen shows and starts: its
 * fields, screenshots, sharing, the related-apps grid, the folding description, an unknown id and
 * the Wi-Fi-only setting. openDetail launches the screen with an id and a title, then waits until
 * the loaded name and description are on it, because the data arrives asynchronously. Tests that
 * edit a catalogue entry restore it in finally.
 */
package com.android.apktouch;

import android.content.Intent;
import android.liqu.market.model.App;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.activity.ScreenshotActivity;
import com.android.apktouch.ui.view.TextProgressBar;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app detail screen against the stand-in server: its fields, screenshots, description toggle,
 * share, and an app the market does not have.
 */
public class DetailTest extends MarketTest {

    @Test
    public void detailShowsFieldsAndScreenshotTapOpensScreenshotAtThatPosition() throws Exception {
        final AppDetailActivity detail = openDetail(101, "Quick Notes");
        assertEquals("2.3", text(detail, R.id.version_text));
        assertEquals("40KB", text(detail, R.id.size_text));
        // The release time is in seconds, and times 1000 gives the milliseconds SimpleDateFormat
        // expects; the test expects the screen to format in the same default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(1714000000L * 1000L), text(detail, R.id.date_text));
        assertEquals("Notes with folders, search and a widget.", text(detail, R.id.desc_txt));
        assertEquals("Search inside notes.", text(detail, R.id.update_desc_txt));

        // The gallery's first child holds the thumbnails, which load asynchronously, hence the
        // wait for all 3.
        final ViewGroup shots = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.screenshot_gallery)).getChildAt(0);
        waitFor(() -> shots.getChildCount() == 3);
        // Taps the third thumbnail, at position 2.
        shots.getChildAt(2).performClick();
        Intent intent = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(ScreenshotActivity.class.getName(), intent.getComponent().getClassName());
        ScreenshotActivity screenshots = Robolectric.buildActivity(ScreenshotActivity.class, intent).setup().get();
        AdapterView<?> gallery = (AdapterView<?>) screenshots.findViewById(R.id.screenshot_lowspeed_gallery);
        assertEquals(3, gallery.getCount());
        // The screenshot screen opens at the tapped position; position 2 is the file numbered 3.
        assertEquals(2, gallery.getSelectedItemPosition());
        assertTrue(((String) gallery.getSelectedItem()).endsWith("/img/shot/com.example.quicknotes_3.png"));

        // share hands the app's link to Android's chooser
        detail.findViewById(R.id.title_share_button).performClick();
        Intent chooser = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://api.example/share/101.html"));
    }

    @Test
    public void detailListsRelatedAppsAndATapOpensOne() throws Exception {
        AppDetailActivity detail = openDetail(101, "Quick Notes");
        final GridView grid = (GridView) detail.findViewById(R.id.grid_necessary);
        // The related apps come from a separate answer, so the grid fills later than the detail.
        waitFor(() -> grid.getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            names.add(((App) grid.getItemAtPosition(i)).mName);
        }
        assertEquals(Arrays.asList("Torch", "File Box", "Calc Pro"), names);
        // Position 1 is File Box; the started detail must carry its id, 103.
        grid.performItemClick(null, 1, grid.getItemIdAtPosition(1));
        Intent next = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(103L, next.getLongExtra("extra_id", -1));
    }

    @Test
    public void relatedCellShowsTheSizeAndItsTapDownloadsThatApp() throws Exception {
        AppDetailActivity detail = openDetail(101, "Quick Notes");
        View cell = firstRelatedCell(detail);
        assertEquals("Torch", text(cell, R.id.txt_necessary_name));
        TextProgressBar button = (TextProgressBar) cell.findViewById(R.id.txt_necessary_download);
        // Before any download, the cell's button shows the app's size.
        assertEquals("20KB", button.getText());
        // The tap opens Torch's detail (id 102) rather than downloading in place; building that
        // detail is what leads to a package row for com.example.flashlight.
        button.performClick();
        Intent torch = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(102L, torch.getLongExtra("extra_id", -1));
        Robolectric.buildActivity(AppDetailActivity.class, torch).setup();
        waitFor(() -> PackageInfos.getPackageInfo(mApp.getContentResolver(), "com.example.flashlight") != null);
    }

    @Test
    public void appWithNoRelatedAppsOpensWithItsControl() throws Exception {
        // Id 206 has an empty related-apps answer.
        AppDetailActivity detail = openDetail(206, "Speed Kart");
        // the related apps' answer (none) is handled: the screen waits for no more answers
        final Object screen = detail.getSupportFragmentManager().getFragments().get(0);
        // The manager's private queue is read by reflection; the wait ends once no queued task
        // still has the detail's fragment as its listener, meaning the empty answer has been
        // delivered.
        final List<?> pending = (List<?>) ReflectionHelpers.getField(CacheManager.getInstance(mApp), "mPending");
        waitFor(() -> {
            // Held while streaming, so the list is not read in the middle of a change.
            synchronized (pending) {
                return pending.stream().noneMatch(task -> ReflectionHelpers.getField(task, "mListener") == screen);
            }
        });
        // With no related apps the grid stays empty, yet the download control is still shown.
        assertEquals(0, ((GridView) detail.findViewById(R.id.grid_necessary)).getCount());
        assertTrue(detail.findViewById(R.id.app_download_button).isShown());
        assertEquals("Download", text(detail, R.id.app_download_button));
    }

    @Test
    public void longDescriptionFoldsAndMoreLessToggleIt() throws Exception {
        JsonObject app = catalogueApp(104);
        String intro = app.get("intro").getAsString();
        StringBuilder longIntro = new StringBuilder();
        // The 35-character sentence repeats six times to reach 210 characters, 209 after trim,
        // well past the folding limit.
        while (longIntro.length() < 200) {
            longIntro.append("Calculator with history and units. ");
        }
        app.addProperty("intro", longIntro.toString().trim());
        try {
            AppDetailActivity detail = openDetail(104, "Calc Pro");
            TextView more = (TextView) detail.findViewById(R.id.more_btn);
            assertEquals(View.VISIBLE, more.getVisibility());
            assertEquals("More", more.getText().toString());
            assertEquals(123, text(detail, R.id.desc_txt).length()); // 120 characters and "..."
            // Unfolds to the full text and flips the label; the second click folds it back.
            more.performClick();
            assertEquals(longIntro.toString().trim(), text(detail, R.id.desc_txt));
            assertEquals("Less", more.getText().toString());
            more.performClick();
            assertTrue(text(detail, R.id.desc_txt).endsWith("..."));
            assertEquals("More", more.getText().toString());
        } finally {
            // Restored so later tests see the original description.
            app.addProperty("intro", intro);
        }
    }

    @Test
    public void appTheMarketDoesNotHaveClosesWithAToast() throws Exception {
        // 999 is an id the catalogue lacks; the screen finishes itself after the failed load, so
        // the wait is on isFinishing.
        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(mApp, AppDetailActivity.class).putExtra("extra_id", 999L)).setup().get();
        waitFor(detail::isFinishing);
        assertEquals("This app does not exist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailPagesKeepTheUsersWifiOnlySetting() throws Exception {
        // This is the market's own Settings class from this package, not
        // android.provider.Settings.
        Settings settings = Settings.getInstance(mApp);
        settings.setDownloadInWifi(false);
        openDetail(101, "Quick Notes");
        // Opening a detail must not change the user's Wi-Fi-only choice.
        assertFalse(settings.isDownloadInWifi());

        // a list row's Download opens the detail, which downloads at once without the prompt
        settings.setDownloadInWifi(true);
        // extra_is_highdown makes the detail start Torch's download without a prompt even with
        // Wi-Fi-only on; the package row appearing proves the download started.
        ActivityController<AppDetailActivity> high = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(mApp, AppDetailActivity.class).putExtra("extra_id", 102L)
                        .putExtra("extra_is_highdown", true)).setup();
        waitFor(() -> PackageInfos.getPackageInfo(mApp.getContentResolver(), "com.example.flashlight") != null);
        // The setting is checked only after the whole lifecycle, so a change made when leaving the
        // screen would also show.
        high.pause().stop().destroy();
        assertTrue(settings.isDownloadInWifi());
    }

    private AppDetailActivity openDetail(long id, String name) throws Exception {
        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(mApp, AppDetailActivity.class).putExtra("extra_id", id).putExtra("extra_title", name))
                .setup().get();
        // The name shows once the answer is bound, and the description view must exist because the
        // tests read its text.
        waitFor(() -> name.equals(text(detail, R.id.name_text)) && detail.findViewById(R.id.desc_txt) != null);
        return detail;
    }
}
