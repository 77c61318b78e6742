/*
 * Acts as a short-lived relay. It reads a packageName extra from its launch intent, rebroadcasts
 * that name under the high-download action, and finishes at once.
 */
package android.liqu.market.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.liqu.market.Constants;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.os.Bundle;

public class UrlHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if(intent != null){
            String packageName = intent.getStringExtra("packageName");
            if (!StringUtil.isEmpty(packageName)) {
                handlePackage(packageName);
            }
        }
        // finish runs whether or not a broadcast went out, so a missing intent or an empty extra
        // just closes the activity.
        finish();
    }

    private void handlePackage(String packageName) {
        Intent intent = new Intent(Constants.ACTION_HIGHDOWNLOAD);
        intent.putExtra("packageName", packageName);
        // setPackage limits delivery to receivers inside this same app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void handleUri(Uri uri) {
        LQLog.logD("handle Uri: " + uri);
        Intent intent = new Intent(Constants.ACTION_HIGHDOWNLOAD);
        intent.putExtra("url", uri.toString());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
