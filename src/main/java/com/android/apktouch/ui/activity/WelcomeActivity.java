/*
 * Runs the splash screen and keeps the user out of MainActivity until a chain of checks passes.
 * permission() asks for the storage and settings permissions, and onRequestPermissionsResult
 * handles the answer. On Android O and later, both paths also need the install-unknown-apps
 * permission and send the user to its settings page when it is missing. Once the checks pass,
 * initData records the app version, checks background start on MIUI from Android M, and posts
 * MSG_SKIP. The handler keeps the splash visible for at least MIN_STAY_TIME after initData, then
 * starts MainActivity and finishes; returning from a settings page can rerun initData through
 * onActivityResult.
 */
package com.android.apktouch.ui.activity;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.DeviceUtil;
import android.liqucn.util.PreferenceManager;
import android.liqucn.util.SafeHandler;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.apktouch.AppStatusManager;
import com.android.apktouch.R;
import com.android.apktouch.util.GlobalUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;

public class WelcomeActivity extends BaseActivity {
    /**
     * Request codes for the two settings pages, matched in onActivityResult.
     */
    private static final int BACKGROUND_WINDOWS_PERMISS_CODE = 4;
    private static final int INSTALL_PERMISS_CODE = 3;
    private static final int REQUEST_ID_CONFIG = 1;
    private static final long MIN_STAY_TIME = 1000;// 显示时间1秒

    /**
     * Time initData last ran, in milliseconds; the minimum stay is measured from here, not from
     * onCreate.
     */
    private long mEnterTime;
    private static final int PERMISSION_REQUESTCODE = 2;

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        TextView textView = (TextView) findViewById(R.id.textView_welcome);
        textView.setText("ApkTouch " + ApkUtil.getVersionName(this) + " For Android");

        permission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUESTCODE) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE when both were
            // requested. On denial, permission() asks again, so the prompt repeats until it is
            // granted; after "don't ask again" the system denies at once, so the splash closes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granted: on Android O and later the install permission must also be allowed
                // before initData runs, and choosing cancel in the dialog closes the splash.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        new AlertDialog.Builder(WelcomeActivity.this).setMessage("需要打开安装未知来源权限，请去设置中开启").setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    toInstallPermissionSettingIntent();
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
                    } else {
                        initData();
                    }
                } else {
                    initData();
                }
            } else {
                Toast.makeText(WelcomeActivity.this, "必备权限被拒绝", Toast.LENGTH_SHORT).show();
                if (grantResults.length > 0
                        && !ActivityCompat.shouldShowRequestPermissionRationale(WelcomeActivity.this, PERMS[0])) {
                    finish();
                } else {
                    permission();
                }
            }
        }
    }

    private void permission() {
        // The request is made only when neither permission is held; if either one is already
        // granted, this goes straight to the install check.
        if (ContextCompat.checkSelfPermission(WelcomeActivity.this, PERMS[0]) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(WelcomeActivity.this, PERMS[1]) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which may call back here.
            ActivityCompat.requestPermissions(WelcomeActivity.this, PERMS, PERMISSION_REQUESTCODE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    new AlertDialog.Builder(WelcomeActivity.this).setMessage("需要打开安装未知来源权限，请去设置中开启").setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toInstallPermissionSettingIntent();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
                } else {
                    initData();
                }
            } else {
                initData();
            }
        }
    }

    /**
     * Order matters: the result handler and the rationale check read only index 0.
     */
    private static final String[] PERMS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS};

    /**
     * Handler：停留足够时间后跳转到主界面
     */
    private final SafeHandler mHandler = new SafeHandler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SKIP:
                    long nowTime = System.currentTimeMillis();
                    long leaveTime = mEnterTime + MIN_STAY_TIME;
                    if (leaveTime < nowTime) {
                        GlobalUtil.startActivity(WelcomeActivity.this, MainActivity.class);
                        finish();
                    } else {
                        // Example: entered at 1000 and handled at 1300, leaveTime is 2000, so
                        // MSG_SKIP is re-sent after 700 ms; the handler moves on only once the
                        // current time is strictly past leaveTime.
                        sendEmptyMessageDelayed(MSG_SKIP, mEnterTime + MIN_STAY_TIME - nowTime);
                    }
                    break;
            }
        }
    };

    private static final int MSG_SKIP = 0x1;

    private void initData() {
        AppStatusManager.getInstance().setAppStatus(AppStatusManager.STATUS_NORMAL);

        mEnterTime = System.currentTimeMillis();

        // 记录版本号
        int verCode = PreferenceManager.getInstance(this).getSharedInt("version_code", -1);
        int currVersion = ApkUtil.getVersionCode(this);
        if (verCode != currVersion) {
            // 版本更新时更新该版本号
            PreferenceManager.getInstance(this).putSharedIntAsyn("version_code", currVersion);
        }

        // Only MIUI on Android M or later checks background start; everywhere else MSG_SKIP is
        // posted at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DeviceUtil.isMIUI()) {
            if (canBackgroundStart()) {
                mHandler.sendEmptyMessage(MSG_SKIP);
            } else {
                Toast.makeText(this, "需要打开后台弹出界面权限", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("extra_pkgname", getPackageName());
                // The MIUI permission editor opens for this package; onActivityResult reruns
                // initData for this request code whatever the result, so the check repeats until
                // it passes.
                startActivityForResult(intent, BACKGROUND_WINDOWS_PERMISS_CODE);
            }
        } else {
            mHandler.sendEmptyMessage(MSG_SKIP);
        }
    }

    public boolean canBackgroundStart() {
        AppOpsManager ops = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        try {
            // The op code and checkOpNoThrow are reached through reflection; any exception returns
            // false, which sends the user to the permission editor.
            Integer op = 10021;
            Method method = ops.getClass().getMethod("checkOpNoThrow", new Class[]{int.class, int.class, String.class});
            Integer result = (Integer) method.invoke(ops, op, Process.myUid(), getPackageName());
            return result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Log.e("WelcomeActivity", "not support", e);
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void toInstallPermissionSettingIntent() {
        // The package URI opens the settings page for this app only.
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, INSTALL_PERMISS_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // && binds tighter than ||, so the install page counts only with RESULT_OK, while the
        // background page reruns initData on any result code.
        if (resultCode == RESULT_OK && requestCode == INSTALL_PERMISS_CODE ||
                requestCode == BACKGROUND_WINDOWS_PERMISS_CODE) {
            initData();
        }
    }

}
