/*
 * Keeps the web suite server running in an unbound service. Each start command takes a partial
 * wake lock if none is held, and creates a WebSuiteServer if there is none or it is no longer
 * alive. onDestroy removes the foreground notification, releases the lock and stops the server.
 */
package android.liqu.market.websuite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.liqu.market.Constants;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

@SuppressLint("Registered")
public class WebSuiteService extends Service {
    private PowerManager.WakeLock mWakeLock = null;
    private WebSuiteServer mServer = null;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Make sure our notification is gone.
        stopForeground(true);

        // Release the wake lock.
        if (mWakeLock != null) {
            try {
                mWakeLock.release();
            } catch (Exception e) {
                // ignore
            }
            mWakeLock = null;
        }
        if (mServer != null) {
            mServer.stop();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A lock that is no longer held is replaced with a new one, so the CPU stays on while the
        // server runs.
        if (mWakeLock == null || !mWakeLock.isHeld()) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WebSuiteService.class.getSimpleName());
            mWakeLock.acquire();
        }
        initServer();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private synchronized void initServer() {
        if (mServer == null || !mServer.isAlive()) {
            int port;
            // The port depends on the host package: 80 when this runs inside the LIQUMARKET
            // package, and 6365 in any other app.
            if (StringUtil.equals(getPackageName(), Constants.LIQUMARKET_PACKAGENAME)) {
                port = 80;
            } else {
                port = 6365;
            }
            try {
                // The server constructor turns "." into an absolute path under the current
                // directory. A failure is logged and leaves mServer null, so the next start
                // command tries again.
                mServer = new WebSuiteServer(this, port, ".");
            } catch (Exception e) {
                LQLog.logE(e.getMessage(), e);
                mServer = null;
            }
        }
    }
}
