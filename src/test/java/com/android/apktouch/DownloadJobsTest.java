/*
 * Runs downloads end to end against the test server. They go from list rows and the detail screen
 * through DownloadManager to the install intent, and cover the download manager screen's pause,
 * resume and delete, the redownload of a deleted file, and data packages. StalledProxy sends HTTP
 * through a socket that never answers, so a download stays running while the test inspects it; its
 * close() puts the server's port back and releases the held connections. pausedDownload pauses a
 * download from a content observer as soon as its row reports running. All tests share the one
 * DownloadManager instance and read its rows by raw status.
 */
package com.android.apktouch;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.download.Downloads;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.activity.DataPackageUnzipActivity;
import com.android.apktouch.ui.activity.DownloadActivity;
import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.dialog.DataPackageDialog;
import com.android.apktouch.ui.dialog.NetworkAlertDialog;
import com.android.apktouch.ui.view.TextProgressBar;
import com.android.apktouch.ui.view.item.DownloadedItemView;
import com.android.apktouch.ui.view.item.DownloadingItemView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The download jobs from the screens' buttons: a list row's button through the detail screen to
 * the installer, the download manager screen, package events and data packages.
 */
public class DownloadJobsTest extends MarketTest {

    /**
     * Chatter's APK at version 71, used by most download tests.
     */
    private static final String CHATTER_APK = "http://api.example/apk/com.example.chatter_71.apk";

    /**
     * A finger on the view that rests a moment before lifting; meanwhile the screen goes on (the
     * list redraws its rows).
     */
    private static void tap(View view) {
        // The same down time goes into both events, so the view sees a single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advances the main looper 300 ms with the finger still down, letting the list rebuild its
        // rows mid-press; a plain performClick would skip that window.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs the click that the up event posts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rowButtonDownloadsToTheInstaller() throws Exception {
        // Quick Notes installed at version 20 makes its row show Update instead of Download.
        install(packageInfo("com.example.quicknotes", 20));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.list);
        waitFor(() -> row(list, "Chatter") != null);
        // Cancel on the network prompt of a row's Update leaves the row as it was
        list.getAdapter().getView(3, null, list).findViewById(R.id.download_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NetworkAlertDialog);
        // button2 is the prompt's cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        // No toast: cancelling must neither start a download nor report an error.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Update", text(list.getAdapter().getView(3, null, list), R.id.download_button));

        assertEquals("Download", text(row(list, "Chatter"), R.id.download_button));
        // A list row's Download opens the detail screen rather than downloading in place.
        row(list, "Chatter").findViewById(R.id.download_button).performClick();
        Intent detail = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());

        // The detail screen starts the download itself and hands the file to the installer.
        final AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, detail)
                .setup().get();
        final ShadowActivity shadow = Shadows.shadowOf(activity);
        // The detail starts the installer only after the download finishes, so this wait covers
        // the whole transfer.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A view intent with the APK MIME type is the hand-off to the installer.
        assertEquals("application/vnd.android.package-archive", install.getType());
        final View content = activity.findViewById(android.R.id.content);
        waitFor(() -> "Install".equals(text(content, R.id.app_download_button)));
        // The first finished download asked for root: this host has none, so it stays off.
        assertFalse(Settings.getInstance(mApp).isRootAutoInstallUninstall());
        // Reporting the package as installed at version 71 turns both the detail's button and the
        // list row to Open.
        installed("com.example.chatter", 71);
        waitFor(() -> "Open".equals(text(content, R.id.app_download_button))
                && "Open".equals(text(row(list, "Chatter"), R.id.download_button)));
    }

    /**
     * A proxy that takes connections and answers nothing until closed, so a download stays
     * running until it is paused; close() answers 503 and lets the connections go.
     */
    static class StalledProxy implements AutoCloseable {
        /**
         * Bound to port 0 on loopback, so the system picks a free port.
         */
        final ServerSocket mSocket;
        /**
         * Copy-on-write because the accept thread adds to it while the test thread reads it and
         * close iterates over it.
         */
        final List<Socket> mHeld = new CopyOnWriteArrayList<Socket>();
        /**
         * The port written back into http.proxyPort on close.
         */
        final int mRestorePort;

        StalledProxy(int restorePort) throws IOException {
            mRestorePort = restorePort;
            mSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            // Accepts until the socket is closed; the resulting IOException ends the loop.
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        mHeld.add(mSocket.accept());
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread, so a blocked accept never keeps the test JVM alive.
            accept.setDaemon(true);
            accept.start();
            // From here on, HTTP connections that honour the proxy properties go to this socket.
            System.setProperty("http.proxyPort", String.valueOf(mSocket.getLocalPort()));
        }

        @Override
        public void close() throws IOException {
            // A second close does nothing, so close can be called inside a try-with-resources body
            // and again at its end.
            if (mSocket.isClosed()) {
                return;
            }
            // The port is restored before the held connections are answered, so a retry goes to
            // the server and not back here.
            System.setProperty("http.proxyPort", String.valueOf(mRestorePort));
            mSocket.close();
            for (Socket s : mHeld) {
                OutputStream out = s.getOutputStream();
                // A 503 with an empty body ends each held request.
                out.write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                s.close();
            }
        }
    }

    @Test
    public void downloadManagerPausesResumesAndDeletes() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(mApp);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView home = (ListView) main.findViewById(R.id.list);
        waitFor(() -> row(home, "Chatter") != null);
        // Switches to the manager tab, whose counter and entry are used below.
        main.findViewById(R.id.home_tab_manager).performClick();
        final long id;
        // Holds the download so that it stays in the downloading list.
        try (final StalledProxy stalled = new StalledProxy(mServer.getPort())) {
            // The arguments give the URL, title, package and version name; the returned id is the
            // download's row.
            id = manager.downloadFile(0, CHATTER_APK, "Chatter", "com.example.chatter", null, "7.1");
            // The wait needs both the status 192 and a connection sitting at the proxy, so the
            // worker is blocked on the network.
            waitFor(() -> manager.getRawStatus(id) == 192 && !stalled.mHeld.isEmpty());
            final View count = main.findViewById(R.id.txt_manage_download_num);
            // The counter text is padded with spaces; one running download shows " 1 ".
            waitFor(() -> count.isShown() && " 1 ".equals(((TextView) count).getText().toString()));
            main.findViewById(R.id.linear_manage_download).performClick();
            Intent open = Shadows.shadowOf(main).getNextStartedActivity();
            DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, open)
                    .setup().get();
            final ListView list = (ListView) activity.findViewById(R.id.list);
            waitFor(() -> item(list, DownloadingItemView.class, "Chatter") != null);
            View downloading = item(list, DownloadingItemView.class, "Chatter");
            assertEquals("Pause", text(downloading, R.id.operation_button));
            assertEquals("正在下载（1）", text(downloading, R.id.download_header));
            // tap holds the finger while the list redraws, so the pause must still work after the
            // row is rebuilt.
            tap(downloading.findViewById(R.id.operation_button));
            waitFor(() -> "Continue".equals(text(item(list, DownloadingItemView.class, "Chatter"),
                    R.id.operation_button)));
            // After the pause the raw status changes from 192 to 193.
            assertEquals(193, manager.getRawStatus(id));
            // Closing now answers 503 to the held connection and sends later requests to the
            // server.
            stalled.close();
            // Continue resumes the download; the row moves to the downloaded list once the file
            // arrives.
            item(list, DownloadingItemView.class, "Chatter").findViewById(R.id.operation_button)
                    .performClick();
            waitFor(() -> item(list, DownloadedItemView.class, "Chatter") != null);
            DownloadedItemView done = item(list, DownloadedItemView.class, "Chatter");
            assertEquals("Install", text(done, R.id.operation_button));
            File file = PackageInfos.getPackageInfo(mApp.getContentResolver(), "com.example.chatter")
                    .getDownloadedFile(mApp.getContentResolver());
            assertTrue(file.exists());

            done.findViewById(R.id.remove_button).performClick();
            // button1 confirms the removal.
            ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
            final HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
            waitFor(() -> adapter.getWrappedAdapter().getCount() == 0);
            // The test expects -1 for an id whose row is gone, and the file must be deleted with
            // it.
            assertEquals(-1, manager.getRawStatus(id));
            assertFalse(file.exists());
        }
    }

    @Test
    public void detailOfARunningDownloadShowsItsProgressBar() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(mApp);
        try (final StalledProxy stalled = new StalledProxy(mServer.getPort())) {
            final long id = manager.downloadFile(0, CHATTER_APK, "Chatter", "com.example.chatter", null, "7.1");
            // STATUS_RUNNING together with a held connection means the download is active but
            // cannot progress.
            waitFor(() -> manager.getRawStatus(id) == Downloads.STATUS_RUNNING && !stalled.mHeld.isEmpty());
            // The download stays held; the detail's requests reach the server.
            System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
            final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
                    new Intent(mApp, AppDetailActivity.class).putExtra("extra_id", 105L)).setup().get();
            final TextProgressBar bar = (TextProgressBar) detail.findViewById(R.id.app_download_progressbar);
            waitFor(() -> "Chatter".equals(text(detail, R.id.name_text)));
            // A running download shows the progress bar, with Cancel, in place of the download
            // button.
            assertTrue(bar.isShown());
            assertEquals("Cancel", bar.getText());
            assertFalse(detail.findViewById(R.id.app_download_button).isShown());
        }
    }

    @Test
    public void installOfADeletedFileDropsItsRowAndDownloadsItAgain() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(mApp);
        final long id = manager.downloadFile(0, CHATTER_APK, "Chatter", "com.example.chatter", null, "7.1");
        // Completes through the server, with no proxy in the way.
        waitFor(() -> manager.getRawStatus(id) == Downloads.STATUS_SUCCESS);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> item(list, DownloadedItemView.class, "Chatter") != null);
        // Removes the file behind the finished row.
        assertTrue(PackageInfos.getPackageInfo(mApp.getContentResolver(), "com.example.chatter")
                .getDownloadedFile(mApp.getContentResolver()).delete());
        // The new download is held so that it can be seen in the downloading list.
        try (StalledProxy stalled = new StalledProxy(mServer.getPort())) {
            // Install on a row whose file is gone starts a new download, which shows the network
            // prompt first.
            item(list, DownloadedItemView.class, "Chatter").findViewById(R.id.operation_button).performClick();
            // on mobile data the Wi-Fi-only prompt asks first
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof NetworkAlertDialog);
            View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("You are not on Wi-Fi. Download over mobile data?", text(prompt, R.id.dialog_message));
            // button1 accepts the download over mobile data.
            prompt.findViewById(R.id.button1).performClick();
            // the one row left is the new download
            final HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
            waitFor(() -> adapter.getWrappedAdapter().getCount() == 1
                    && item(list, DownloadingItemView.class, "Chatter") != null);
            // The old id is dropped, so only the new row remains.
            assertEquals(-1, manager.getRawStatus(id));
        }
    }

    @Test
    public void deleteConfirmedAfterTheRowsMovedDeletesTheChosenFile() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(mApp);
        final long chatter = manager.downloadFile(0, CHATTER_APK, "Chatter", "com.example.chatter", null, "7.1");
        waitFor(() -> manager.getRawStatus(chatter) == Downloads.STATUS_SUCCESS);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> item(list, DownloadedItemView.class, "Chatter") != null);
        // Opens the delete prompt for Chatter's row as it stands at this moment.
        item(list, DownloadedItemView.class, "Chatter").findViewById(R.id.remove_button).performClick();
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        // while the prompt is open another download finishes and takes the first row
        final long torch = manager.downloadFile(0, "http://api.example/apk/com.example.flashlight_14.apk",
                "Torch", "com.example.flashlight", null, "1.4");
        // Waits until Torch has both finished and appeared, so the rows have moved before the
        // confirm.
        waitFor(() -> manager.getRawStatus(torch) == Downloads.STATUS_SUCCESS
                && item(list, DownloadedItemView.class, "Torch") != null);
        final File chatterFile = PackageInfos.getPackageInfo(mApp.getContentResolver(), "com.example.chatter")
                .getDownloadedFile(mApp.getContentResolver());
        final File torchFile = PackageInfos.getPackageInfo(mApp.getContentResolver(), "com.example.flashlight")
                .getDownloadedFile(mApp.getContentResolver());
        prompt.findViewById(R.id.button1).performClick();
        // Waits for either file to go, so the asserts catch a delete of the wrong one.
        waitFor(() -> !chatterFile.exists() || !torchFile.exists());
        assertFalse(chatterFile.exists());
        // The deleted file must be Chatter's, the row that was chosen, not whichever row now sits
        // in its place.
        assertTrue(torchFile.exists());
    }

    @Test
    public void detailInstallOfADeletedFileOffersDownloadAgain() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(mApp);
        final long id = manager.downloadFile(0, CHATTER_APK, "Chatter", "com.example.chatter", null, "7.1");
        waitFor(() -> manager.getRawStatus(id) == Downloads.STATUS_SUCCESS);
        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(mApp, AppDetailActivity.class).putExtra("extra_id", 105L)).setup().get();
        // Install shows once the detail sees the finished download.
        waitFor(() -> "Install".equals(text(detail, R.id.app_download_button)));
        assertTrue(PackageInfos.getPackageInfo(mApp.getContentResolver(), "com.example.chatter")
                .getDownloadedFile(mApp.getContentResolver()).delete());
        // Install with the file missing must return the button to Download.
        detail.findViewById(R.id.app_download_button).performClick();
        waitFor(() -> "Download".equals(text(detail, R.id.app_download_button)));
        assertTrue(detail.findViewById(R.id.app_download_button).isShown());
    }

    @Test
    public void cancelOnTheNetworkPromptGivesTheDetailItsDownloadBack() throws Exception {
        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(mApp, AppDetailActivity.class).putExtra("extra_id", 105L)).setup().get();
        waitFor(() -> "Chatter".equals(text(detail, R.id.name_text)));
        // The download button brings up the network prompt, and button2 cancels it.
        detail.findViewById(R.id.app_download_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NetworkAlertDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(detail.findViewById(R.id.app_download_button).isShown());
        assertEquals("Download", text(detail, R.id.app_download_button));
        assertFalse(detail.findViewById(R.id.app_download_progressbar).isShown());
        // No package row was created, so the cancel left nothing behind for other screens.
        assertEquals(null, PackageInfos.getPackageInfo(mApp.getContentResolver(), "com.example.chatter"));
    }

    /** Starts a download and pauses it as soon as its worker starts; the row's id. */
    private long pausedDownload(String url, String name, String packageName, String version) throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(mApp);
        // The observer runs on the worker's thread.
        ContentObserver pauser = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                long row = ContentUris.parseId(uri);
                // Rows in any other status are left alone.
                if (manager.getRawStatus(row) == Downloads.STATUS_RUNNING) {
                    manager.pauseDownload(row);
                }
            }
        };
        // Passing true also delivers changes on child URIs, which carry the row id.
        mApp.getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, pauser);
        final long id = manager.downloadFile(0, url, name, packageName, null, version);
        waitFor(() -> manager.getRawStatus(id) == Downloads.STATUS_PAUSED_BY_APP);
        // Unregistered before returning, so later downloads in the same test are not paused.
        mApp.getContentResolver().unregisterContentObserver(pauser);
        return id;
    }

    @Test
    public void pausedDownloadResumesWithTheRestOfTheBytes() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(mApp);
        // The exact bytes the server serves for this APK, used as the expected file.
        final byte[] apk = mServer.apk("com.example.chatter", 71);
        final long id = pausedDownload(CHATTER_APK, "Chatter", "com.example.chatter", "7.1");
        // 300 ms to show that nothing resumes the download on its own.
        Thread.sleep(300);
        assertEquals(Downloads.STATUS_PAUSED_BY_APP, manager.getRawStatus(id));

        // The file holds the part a worker stopped at; resuming asks only for the rest.
        File file = PackageInfos.getPackageInfo(mApp.getContentResolver(), "com.example.chatter")
                .getDownloadedFile(mApp.getContentResolver());
        // Example: a 30000-byte APK leaves 10000 bytes in the file, and the final file equals the
        // APK only if the remaining 20000 follow them.
        Files.write(file.toPath(), Arrays.copyOf(apk, apk.length / 3));
        manager.resumeDownload(id);
        // The resumed download runs against the server.
        waitFor(() -> manager.getRawStatus(id) == Downloads.STATUS_SUCCESS);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void relatedCellOfAPausedDownloadShowsHowFarItGot() throws Exception {
        long id = pausedDownload("http://api.example/apk/com.example.flashlight_14.apk",
                "Torch", "com.example.flashlight", "1.4");
        // paused a quarter of the way
        ContentValues bytes = new ContentValues();
        // 5120 of 20480 bytes is a quarter, which the cell shows as progress 25.
        bytes.put(Downloads.COLUMN_CURRENT_BYTES, 5120);
        bytes.put(Downloads.COLUMN_TOTAL_BYTES, 20480);
        // Written straight to the row through the downloads provider.
        mApp.getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), bytes, null, null);

        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(mApp, AppDetailActivity.class).putExtra("extra_id", 101L)).setup().get();
        // Torch is the first related app of 101, and its paused download shows Cancel with its
        // progress.
        View cell = firstRelatedCell(detail);
        assertEquals("Torch", text(cell, R.id.txt_necessary_name));
        TextProgressBar button = (TextProgressBar) cell.findViewById(R.id.txt_necessary_download);
        assertEquals("Cancel", button.getText());
        assertEquals(25, button.getProgress());
    }

    @Test
    public void dataPackageIsUnpackedAndItsApkInstalled() throws Exception {
        // As a list row's download button opens the detail screen.
        Intent intent = new Intent(mApp, AppDetailActivity.class);
        // These extras match the ones a list row's download button sets; extra_is_highdown starts
        // the download without a further tap.
        intent.putExtra("extra_id", 201L);
        intent.putExtra("extra_title", "Dragon Realm");
        intent.putExtra("extra_view_type", 1);
        intent.putExtra("extra_show_go_home", true);
        intent.putExtra("extra_is_highdown", true);
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        // An app with a data package first asks which package to fetch.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DataPackageDialog);
        ListView choices = ((DataPackageDialog) ShadowDialog.getLatestDialog()).getListView();
        // Chooses the second entry, at position 1.
        choices.performItemClick(null, 1, 1);

        final ShadowApplication app = Shadows.shadowOf(mApp);
        // The unzip screen is started once the data package has downloaded.
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent unzip = app.getNextStartedActivity();
        assertEquals(DataPackageUnzipActivity.class.getName(), unzip.getComponent().getClassName());
        // Building the unzip screen unpacks the data and then starts the APK's install.
        Robolectric.buildActivity(DataPackageUnzipActivity.class, unzip).setup();
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent install = app.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data lands as main.obb in the package's folder under Android/obb on external
        // storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.example.dragonrealm/main.obb").isFile());
        // the detail left open offers to open the game with its data
        installed("com.example.dragonrealm", 12);
        final TextProgressBar bar = (TextProgressBar) detail.findViewById(R.id.app_download_progressbar);
        // The detail that was left open switches its bar to Open once the game is installed.
        waitFor(() -> bar.isShown() && "Open".equals(bar.getText()));
    }
}
