/*
 * Robolectric tests that open the settings screen from the Manager tab of MainActivity and check
 * what each setting changes elsewhere. The cases are the update screen starting the auto-update
 * service, the root install switch falling back off, the download queue keeping a limit of one,
 * and the share pop-up's QR code and chooser. Each test gets a fresh MainActivity from openMain,
 * already on the Manager tab. openSettings then builds SettingActivity from the intent that the
 * setting row's click recorded, so openMain has to run first.
 */
package com.android.apktouch;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.SwitchCompat;

import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.download.Downloads;
import com.android.apktouch.service.AutoUpdateService;
import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.activity.SettingActivity;
import com.android.apktouch.ui.activity.UpdateActivity;
import com.android.apktouch.ui.dialog.SingleChoiceDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen opened from the Manager tab: stored settings and the share pop. */
public class SettingsTest extends MarketTest {

    /**
     * Rebuilt before every test; openSettings reads the activity start that this screen recorded.
     */
    private MainActivity mMain;

    @Before
    public void openMain() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // clicks reach their listeners.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mMain.findViewById(R.id.home_tab_manager).performClick();
    }

    private SettingActivity openSettings() {
        mMain.findViewById(R.id.linear_manage_setting).performClick();
        // Robolectric records started activities instead of launching them, so the settings screen
        // is built by hand from the intent the click queued; getNextStartedActivity also takes
        // that intent off the queue.
        Intent intent = Shadows.shadowOf(mMain).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void autoUpdateSwitchedOnIsReadByTheUpdateScreen() {
        SettingActivity settings = openSettings();
        SwitchCompat autoUpdate = (SwitchCompat) settings.findViewById(R.id.setting_auto_update);
        // The switch must start off, so this one click is what turns auto-update on for the rest
        // of the test.
        assertFalse(autoUpdate.isChecked());
        autoUpdate.performClick();
        settings.finish();

        // The update screen starts the auto-update service while the setting is on.
        mMain.findViewById(R.id.update_layout).performClick();
        Robolectric.buildActivity(UpdateActivity.class,
                Shadows.shadowOf(mMain).getNextStartedActivity()).setup();
        // The service start is read from the application's shadow, and only the first recorded
        // start is compared, so it has to be the auto-update service.
        Intent service = Shadows.shadowOf(mApp).getNextStartedService();
        assertEquals(AutoUpdateService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void rootInstallSwitchGoesBackOffWithoutRoot() throws Exception {
        SettingActivity settings = openSettings();
        SwitchCompat root = (SwitchCompat) settings.findViewById(R.id.setting_root_auto_install);
        root.performClick();
        // The no-root toast shows up after the click returns, so the test polls until any toast
        // exists before it compares the text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.setting_toast_no_root), ShadowToast.getTextOfLatestToast());
        assertFalse(root.isChecked());
        // The stored setting is checked as well as the switch, so the rollback must reach the
        // Settings singleton and not only the view.
        assertFalse(Settings.getInstance(mApp).isRootAutoInstallUninstall());
    }

    @Test
    public void oneSimultaneousDownloadRunsTheQueueOneAfterTheOther() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(mApp);
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.setting_download_concurrent).performClick();
        ((SingleChoiceDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("1", text(settings, R.id.setting_download_concurrent_value));
        // The proxy holds the first download open until it is closed; try-with-resources closes it
        // even when an assertion fails.
        try (DownloadJobsTest.StalledProxy stalled = new DownloadJobsTest.StalledProxy(mServer.getPort())) {
            final long first = manager.downloadFile(0, "http://api.example/apk/com.example.chatter_71.apk",
                    "Chatter", "com.example.chatter", null, "7.1");
            final long second = manager.downloadFile(0, "http://api.example/apk/com.example.quicknotes_23.apk",
                    "Quick Notes", "com.example.quicknotes", null, "2.3");
            waitFor(() -> manager.getRawStatus(first) == Downloads.STATUS_RUNNING);
            // Once the first is running, 300 ms gives the queue time to start the second by
            // mistake; with a limit of one it must still be pending.
            Thread.sleep(300);
            assertEquals(Downloads.STATUS_PENDING, manager.getRawStatus(second));
            // the first fails when the proxy lets go; then the second runs
            stalled.close();
            waitFor(() -> manager.getRawStatus(second) == Downloads.STATUS_SUCCESS);
        }
    }

    @Test
    public void sharePopShowsTheQrCodeAndSharesTheLink() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.setting_share).performClick();
        PopupWindow pop = Shadows.shadowOf(mApp).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        View content = pop.getContentView();
        BitmapDrawable qr = (BitmapDrawable) ((ImageView) content.findViewById(R.id.img_qrcode)).getDrawable();
        // The QR bitmap is checked only by its width of 1000 pixels, not by its content.
        assertEquals(1000, qr.getBitmap().getWidth());

        content.findViewById(R.id.img_share_wechat).performClick();
        Intent chooser = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's text has to
        // end with the store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://appstore.example/rj/11114.wml"));
    }
}
