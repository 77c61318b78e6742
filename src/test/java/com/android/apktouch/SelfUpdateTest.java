/*
 * Exercises the client's self-update by starting MainActivity against the stub server, whose
 * catalogue "client" object carries the offered version in "vc". Results are read from the
 * preferences (offered version, last check time), from the APK saved under
 * MarketConstants.PATH_ROOT as the app name plus the version, from the pop-up, and from the
 * installer intent MainActivity starts. Setup raises the offer to 2, and teardown puts back 1 and
 * destroys the activities that start() opened.
 */
package com.android.apktouch;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.liqucn.util.PreferenceManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.apktouch.ui.activity.MainActivity;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The client's self-update (check_update_self, the pop-up, UpdateManager, the
 * installer) from MainActivity's start, with the server offering version 2 of the client.
 */
public class SelfUpdateTest extends MarketTest {

    /**
     * Where the downloaded version-2 APK is expected.
     */
    private File mApk;
    /**
     * Every controller that start() opened, so teardown can destroy those still alive.
     */
    private final List<ActivityController<MainActivity>> mStarted = new ArrayList<ActivityController<MainActivity>>();

    @Before
    public void offerVersion2() throws Exception {
        client().addProperty("vc", 2);
        mApk = new File(MarketConstants.PATH_ROOT, mApp.getString(R.string.app_name) + "2.apk");
    }

    @After
    public void offerVersion1() {
        client().addProperty("vc", 1);
        // Newest first, skipping activities a test has already destroyed, so none is destroyed
        // twice.
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            if (!mStarted.get(i).get().isDestroyed()) {
                mStarted.get(i).pause().stop().destroy();
            }
        }
    }

    private JsonObject client() {
        return mServer.catalogue().getAsJsonObject("client");
    }

    private int offeredVersion() {
        // -1 when no offer has been stored.
        return PreferenceManager.getInstance(mApp).getSharedInt("client_update_version_code", -1);
    }

    private long checkTime() {
        // -1 when no check time has been stored.
        return PreferenceManager.getInstance(mApp).getSharedLong("client_update_checktime", -1L);
    }

    private boolean isApkOfVersion2(File file) {
        // getPackageArchiveInfo returns null for a file it cannot parse, so a partial or damaged
        // download counts as false.
        PackageInfo info = mApp.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        return info != null && info.versionCode == 2 && mApp.getPackageName().equals(info.packageName);
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mStarted.add(controller);
        return controller;
    }

    /** The pop-up MainActivity shows over its main view. */
    private PopupWindow popup() throws Exception {
        // Waits until the latest pop-up the shadow application recorded is showing, then returns
        // it.
        waitFor(() -> Shadows.shadowOf(mApp).getLatestPopupWindow() != null
                && Shadows.shadowOf(mApp).getLatestPopupWindow().isShowing());
        return Shadows.shadowOf(mApp).getLatestPopupWindow();
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedAndConfirmingHandsItToTheInstaller() throws Exception {
        // first start: the check stores the offer and downloads it silently
        ActivityController<MainActivity> first = start();
        // The first start downloads silently: the file parses as version 2 and the preference
        // holds 2, while no pop-up is ever recorded.
        waitFor(() -> mApk.isFile() && isApkOfVersion2(mApk));
        assertEquals(2, offeredVersion());
        assertEquals(null, Shadows.shadowOf(mApp).getLatestPopupWindow());
        first.pause().stop().destroy();

        // the file is gone by the next start: the pop-up offers the stored version and downloads it
        assertTrue(mApk.delete());
        final MainActivity main = start().get();
        PopupWindow popup = popup();
        assertEquals("Faster lists and fewer crashes.",
                ((TextView) popup.getContentView().findViewById(R.id.tv_content)).getText().toString());
        popup.getContentView().findViewById(R.id.txt_confirm).performClick();
        final TextView progress = (TextView) popup.getContentView().findViewById(R.id.tv_pg);
        waitFor(() -> "100%".equals(progress.getText().toString()));
        assertTrue(isApkOfVersion2(mApk));
        // The installer is started after the download finishes, so the test waits for it; it is
        // ACTION_VIEW with the APK MIME type, and its data path ends with the file's name.
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent installer = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("/" + mApk.getName()));
    }

    @Test
    public void anInstallErrorResetsTheOfferAndChecksAgain() throws Exception {
        // a version of its own: the host's APK parser keeps what it once read from a path
        client().addProperty("vc", 5);
        // The good bytes and check time are kept so the test can later prove that a new check ran
        // and the same file came back.
        final File apk = new File(MarketConstants.PATH_ROOT, mApp.getString(R.string.app_name) + "5.apk");
        ActivityController<MainActivity> first = start();
        waitFor(() -> apk.isFile());
        first.pause().stop().destroy();
        final byte[] good = Files.readAllBytes(apk.toPath());
        final long checked = checkTime();

        // the downloaded file is damaged: confirming drops it, and the check runs again
        FileOutputStream out = new FileOutputStream(apk);
        out.write("not an apk".getBytes("UTF-8"));
        out.close();
        start();
        popup().getContentView().findViewById(R.id.txt_confirm).performClick();
        waitFor(() -> !apk.isFile());
        // A check time strictly later than the saved one shows that the check ran again, and
        // matching bytes show that the download was repeated in full.
        waitFor(() -> checkTime() > checked && offeredVersion() == 5 && apk.isFile()
                && Arrays.equals(good, Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void theDailyCheckDoesNotAskTwiceInADay() throws Exception {
        start();
        waitFor(() -> offeredVersion() == 2);
        // the update got installed: the client is version 2 now, and the server offers 3
        PackageInfo own = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_PROVIDERS);
        // Raising the installed package to version code 2 makes 3 the newer offer.
        own.versionCode = 2;
        Shadows.shadowOf(mApp.getPackageManager()).installPackage(own);
        client().addProperty("vc", 3);

        // A second start within the same day: after 1.5 s of running the looper, the offer must
        // still be 2.
        start();
        final long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(2, offeredVersion());

        // a day later the next start asks again
        PreferenceManager.getInstance(mApp).putSharedLong("client_update_checktime",
                System.currentTimeMillis() - 86400000L - 1000L);
        start();
        waitFor(() -> offeredVersion() == 3);
    }

    @Test
    public void anUnreadableAnswerOnADeviceWithoutThatBrowserKeepsTheHomeScreen() throws Exception {
        // a network that answers every request with a sign-in page
        final AtomicInteger checks = new AtomicInteger();
        // A local server on a free port answers every request with an HTML page and status 200,
        // and counts the self-update checks it receives.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            if (String.valueOf(exchange.getRequestURI()).contains("op=check_update_self")) {
                checks.incrementAndGet();
            }
            byte[] page = "<html>Sign in</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when a started
        // intent resolves to no activity, as on a device without a matching browser.
        Shadows.shadowOf(mApp).checkActivities(true);
        try {
            MainActivity main = start().get();
            // After at least one check reaches the portal, one more second passes so that its
            // answer is handled; MainActivity must still be running.
            waitFor(() -> checks.get() > 0);
            final long end = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > end);
            assertFalse(main.isFinishing());
        } finally {
            portal.stop(0);
        }
    }
}
