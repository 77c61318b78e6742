package android.liqucn.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler on the main thread (it may be posted to from any thread). An exception thrown while
 * handling a message is logged instead of taking down the app: a message may arrive after its
 * screen has gone.
 */
public class SafeHandler extends Handler {

    public SafeHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Exception e) {
            LQLog.logE("SafeHandler: message " + msg.what + " failed: " + e, e);
        }
    }
}
