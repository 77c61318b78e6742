/*
 * Exercises two background paths end to end under Robolectric. The first sends a boot broadcast
 * that starts the web suite service, which the test then reaches over a real loopback socket. The
 * second fires the push alarm, which posts a notification and arms the next alarm. Both tests rely
 * on MarketTest's mApp, mServer and waitFor and put back what they change in finally blocks.
 */
package com.android.apktouch;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.liqu.market.ui.activity.UrlHandlerActivity;
import android.liqu.market.websuite.WebSuiteService;

import com.android.apktouch.ui.activity.AppDetailActivity;
import com.android.apktouch.ui.util.UIConstants;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web suite started at boot, and the push alarm. */
public class BackgroundTest extends MarketTest {

    /** The port WebSuiteService picks for this package. */
    private static final int WEB_SUITE_PORT = 80;

    /** One GET to the web suite on loopback; the whole answer, head and body. */
    private static String get(String path) throws Exception {
        // The read loop below stops only when the server closes the socket, which an HTTP/1.0
        // request without keep-alive lets it do.
        try (Socket socket = new Socket("127.0.0.1", WEB_SUITE_PORT)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) != -1; ) {
                answer.write(buf, 0, n);
            }
            return answer.toString("UTF-8");
        }
    }

    @Test
    public void webRequestAfterBootOpensTheAppDetailAndDownloads() throws Exception {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued boot receiver so that the service start it makes is recorded.
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(WebSuiteService.class.getName(), start.getComponent().getClassName());
        // Starts the service with the recorded intent; startCommand(0, 1) passes no flags and
        // start id 1.
        ServiceController<WebSuiteService> service = Robolectric.buildService(WebSuiteService.class, start)
                .create().startCommand(0, 1);
        try {
            String answer = get("/send_down_intent?packageName=com.example.quicknotes");
            assertTrue(answer, answer.startsWith("HTTP/1.0 200"));
            assertTrue(answer, answer.endsWith("jsonpCallback({\"status\":200})"));
            // The web request must hand off to UrlHandlerActivity rather than open the detail
            // itself.
            Intent handler = shadowOf(mApp).getNextStartedActivity();
            assertEquals(UrlHandlerActivity.class.getName(), handler.getComponent().getClassName());

            Robolectric.buildActivity(UrlHandlerActivity.class, handler).setup();
            // The handler starts the detail only after setup returns, so the test polls; the
            // detail must be for app 101.
            waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
            Intent detail = shadowOf(mApp).getNextStartedActivity();
            assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(101L, detail.getLongExtra("extra_id", 0));

            AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, detail).setup().get();
            // Setting up the detail screen must lead to an ACTION_VIEW activity start, polled for
            // because it does not happen within setup.
            waitFor(() -> {
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            });

            // An empty package name answers status 400 in the same callback wrapper, and a path
            // other than send_down_intent gets 404.
            String empty = get("/send_down_intent?packageName=");
            assertTrue(empty, empty.endsWith("jsonpCallback({\"status\":400})"));
            assertTrue(get("/index.html").startsWith("HTTP/1.0 404"));
        } finally {
            // Destroys the service even when an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void pushAlarmPostsTheNotificationWhoseTapOpensTheMarket() throws Exception {
        // The alarm shadow exposes what AlarmManager holds, and firing an alarm means sending its
        // PendingIntent by hand.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // armed at the start
        alarms.getNextScheduledAlarm().operation.send();
        // Polled because the notification is posted some time after the alarm fires.
        waitFor(() -> shadowOf(nm).getNotification(UIConstants.NI_PUSH) != null);
        Notification push = shadowOf(nm).getNotification(UIConstants.NI_PUSH);
        assertEquals("Spring update of Quick Notes",
                push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the receiver armed the next one
        assertNotNull(alarms.peekNextScheduledAlarm());

        // Tapping the notification must start the app's launcher activity, compared by component.
        push.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent launch = shadowOf(mApp).getNextStartedActivity();
        assertEquals(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()).getComponent(),
                launch.getComponent());

        // a newer push waits for the 20 minutes since the last fetch
        JsonObject newer = new JsonObject();
        newer.addProperty("id", 3);
        newer.addProperty("type", "news");
        newer.addProperty("message", "Later news");
        // Adds a push to the catalogue mServer answers from; the finally block takes it out again
        // so later tests see the original list.
        JsonArray pushes = mServer.catalogue().getAsJsonArray("pushes");
        pushes.add(newer);
        try {
            nm.cancelAll();
            // Fires the re-armed alarm; the loop then gives it ten rounds of advancing the main
            // looper 100 ms and sleeping 50 ms to post something it must not post.
            alarms.peekNextScheduledAlarm().operation.send();
            for (int i = 0; i < 10; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            // cancelAll cleared the first notification, so any notification here would come from
            // the second alarm.
            assertNull(shadowOf(nm).getNotification(UIConstants.NI_PUSH));
        } finally {
            pushes.remove(newer);
        }
    }
}
