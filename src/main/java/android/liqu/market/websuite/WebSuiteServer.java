/*
 * Runs a NanoHTTPD-based HTTP server that answers one path. A request to /send_down_intent with a
 * packageName parameter starts UrlHandlerActivity, which turns the name into a download broadcast.
 * That path replies with a JSONP body calling jsonpCallback with a status map, and every other
 * path gets a plain-text 404.
 */
package android.liqu.market.websuite;

import android.content.Context;
import android.content.Intent;
import android.liqu.market.ui.activity.UrlHandlerActivity;
import android.liqucn.util.JsonUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class WebSuiteServer extends NanoHTTPD {
    private static final int STATUS_SUCCESS = 200;
    private static final int STATUS_ERROR = 500;
    private static final int STATUS_ILLEGAL_ARGUMENT = 400;
    private static final String TAG = "WebSuiteServer";
    private static final String URL_SEND_DOWN_INTENT = "/send_down_intent";

    private Context mContext;

    /**
     * rootPath is made absolute before it is handed to the parent as the served root; the Context
     * is kept for starting the activity.
     */
    public WebSuiteServer(Context context, int port, String rootPath) throws IOException {
        super(port, new File(rootPath).getAbsoluteFile());
        mContext = context;
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        LQLog.logD(TAG, "url: " + uri);
        Response response = new Response("404 Not Found", "text/plain", "Error 404, file not found.");
        if (StringUtil.equals(uri, URL_SEND_DOWN_INTENT)){
            Map<String, Object> retMap = new HashMap<String, Object>();
            if (parms != null && parms.containsKey("packageName")) {
                String packageName = parms.getProperty("packageName");
                // A blank value and a missing key both yield status 400, but the HTTP reply is
                // still 200 OK; the error is carried only in the JSON.
                if (StringUtil.isEmptyOrWhitespace(packageName)) {
                    retMap.put("status", STATUS_ILLEGAL_ARGUMENT);
                } else {
                    //启动界面发送下载请求
                    Intent intent = new Intent(mContext,UrlHandlerActivity.class);
                    intent.putExtra("packageName",packageName);
                    // Starting an activity from a non-Activity Context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    // Status 200 only means startActivity returned, not that a download began.
                    retMap.put("status", STATUS_SUCCESS);
                }
            } else {
                retMap.put("status", STATUS_ILLEGAL_ARGUMENT);
            }
            response = new Response("200 OK", "text/javascript",
                    "jsonpCallback(" + JsonUtil.toJson(retMap) + ")");
        }
        return response;
    }
}
