package android.liqu.market.websuite;

import android.content.Context;
import android.content.Intent;
import android.liqucn.util.LQLog;

/**
 * Starts the web suite (WebSuiteService, which runs the WebSuiteServer).
 */
public class WebSuiteHelper {

    public static void startWebSuiteServer(Context context) {
        try {
            context.startService(new Intent(context, WebSuiteService.class));
        } catch (Exception e) {
            // a background start may be refused by the system
            LQLog.logE(e.getMessage(), e);
        }
    }
}
