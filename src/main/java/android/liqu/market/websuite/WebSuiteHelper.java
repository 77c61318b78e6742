package android.liqu.market.websuite;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the web suite (WebSuiteService, which runs the WebSuiteServer).
 */
public class WebSuiteHelper {

    public static void startWebSuiteServer(Context context) {
        context.startService(new Intent(context, WebSuiteService.class));
    }
}
