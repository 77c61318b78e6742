/*
 * Shows a grid of up to 16 recently used apps loaded by AppInfoProvider from the "app_usage_info"
 * table, and launches the tapped one. When the system offers a usage access settings screen but no
 * usage stats can be read, a dialog with a button to that screen replaces the grid. onRestart
 * builds the grid once access has been granted. Back sends the user to the home screen and
 * finishes this activity, and launching an app does the same before starting it.
 */
package com.android.apktouch.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.apktouch.R;
import com.android.apktouch.ui.adapter.AppInfoProvider;
import com.android.apktouch.ui.base.AppInfo;
import com.android.apktouch.ui.base.AppUsageDTO;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地应用gridview界面
 *
 */
@SuppressLint({"NewApi", "InflateParams"})
public class LatestAppActivity extends Activity {
    private GridView gv_appslist;
    private List<AppInfo> list;
    // Passed to the provider together with the table name each time the grid is set up.
    private ArrayList<AppUsageDTO> latestAppSet = new ArrayList<AppUsageDTO>();
    private AppInfoProvider provider;
    private AppManagerAdapter adapter;
    // Kept as a field so the dialog button's listener can cancel it.
    private AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_app);
        // hasUsageAccessSettings() is true when a usage access settings screen exists, and hasUsageAccess() is
        // true when usage stats can be read. The prompt appears only when the screen exists but no
        // stats come back. Without such a screen the grid loads anyway.
        if(hasUsageAccessSettings()&&!hasUsageAccess()){
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_notice, null);
            TextView title = (TextView) view.findViewById(R.id.dialog_title);
            title.setText("Open tips");
            ImageView img = (ImageView) view.findViewById(R.id.img_dialog);
            img.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.usage_dialog);
            Button btn = (Button) view.findViewById(R.id.btn_dialog);
            btn.setVisibility(View.VISIBLE);
            btn.setText("I know, Manual click to open");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(intent);
                    // Cancelled after the settings screen is started; the activity stays, so
                    // returning from settings runs onRestart.
                    dialog.cancel();
                }
            });
            dialog = new AlertDialog.Builder(this).create();
            dialog.show();
            // The custom view is set after show(), once the dialog has built its window, and
            // replaces the default alert content.
            dialog.getWindow().setContentView(view);
        } else {
            setupAppsGrid();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the usage access settings with access granted: the grid the prompt stood in
        // for is set up now, as onCreate sets it up when access is there from the start.
        if (gv_appslist == null && hasUsageAccess()) {
            setupAppsGrid();
        }
    }

    private void setupAppsGrid() {
        // Assigning gv_appslist marks the grid as set up, which onRestart checks so the grid is
        // built only once.
        gv_appslist = (GridView) findViewById(R.id.gv_appslist);
        provider = new AppInfoProvider(LatestAppActivity.this);
        list = provider.getLatestApps(LatestAppActivity.this, latestAppSet, "app_usage_info");

        adapter = new AppManagerAdapter();
        gv_appslist.setAdapter(adapter);
        gv_appslist.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                PackageManager packageManager = getPackageManager();
                // Position indexes list directly, which holds because getCount never exceeds
                // list.size().
                Intent launchIntent = packageManager.getLaunchIntentForPackage(list.get(position).getPackageName());

                try {
                    // Runs first, so the home screen is started and this activity finished before
                    // the chosen app opens on top; if launching then throws, the toast shows but
                    // the activity has already finished.
                    LatestAppActivity.this.onBackPressed();
                    startActivity(launchIntent);
                    LatestAppActivity.this.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
                    MobclickAgent.onEvent(LatestAppActivity.this, "laststart");
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),
                            "This application may be a problem, can not start",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
        this.finish();
    }

    class AppManagerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Caps the grid at 16 cells: 20 apps show 16, and 5 apps show 5.
            return list.size() <= 16 ? list.size() : 16;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppInfo appInfo = list.get(position);
            Holder holder;
            // New cells are inflated once and keep their views in a Holder tag; recycled cells
            // reuse them, so findViewById runs only on inflation.
            if (convertView == null) {
                convertView = View.inflate(LatestAppActivity.this, R.layout.gridview_appslist_item, null);
                holder = new Holder();
                holder.iv_app_icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
                holder.tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.iv_app_icon.setImageDrawable(appInfo.getIcon());
            holder.tv_app_name.setText(appInfo.getAppName());
            return convertView;
        }
    }

    private class Holder {
        ImageView iv_app_icon;
        TextView tv_app_name;
    }

    private boolean hasUsageAccessSettings() {       //判断系统是否提供使用情况访问设置
        PackageManager packageManager = getApplicationContext()
                .getPackageManager();
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // True when at least one activity resolves the usage access settings action with the
        // default category.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private boolean hasUsageAccess() { //能查到使用情况统计代表开启了权限
        final long currentTime = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
        // INTERVAL_BEST from time 0 up to now covers all kept history; the list comes back empty
        // when access is not granted, so any entry means access is on.
        final List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, currentTime);
        return stats != null && !stats.isEmpty();
    }
}
