/*
 * Acts as a launcher-style desk screen. onCreate paints a top-left crop of the system wallpaper
 * behind the app grid, wires the entrance icon to MainActivity and the search box to
 * SearchWindowPage, and seeds two app tables once per install. It also hosts three tabs, each
 * showing a separate activity. Touches pass through dispatchTouchEvent to a gesture detector, and
 * a long enough horizontal fling moves to the neighbouring tab, wrapping at both ends. A home-key
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, finishes the screen,
 * and each creation starts LatestAppService.
 */
package com.android.apktouch.ui.activity;

import android.app.TabActivity;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.android.apktouch.R;
import com.android.apktouch.database.DataBaseHandler;
import com.android.apktouch.service.LatestAppService;
import com.android.apktouch.ui.view.CircleImageView;
import com.android.apktouch.util.Utils;
import com.umeng.analytics.MobclickAgent;

public class DeskActivity extends TabActivity {
    private CircleImageView ci_entrance_icon;
    /**
     * tabCount is filled only after all tabs are added in onCreate, and currentTabID is scratch
     * state for the fling handler.
     */
    private int tabCount = 0, currentTabID;
    private EditText et_search_input;
    private TabHost tabHost;
    /**
     * Minimum horizontal fling distance in pixels, set in onCreate from the screen width.
     */
    private int flaggingWidth;
    private GestureDetector gestureDetector;
    private DataBaseHandler dbhelper;
    private RelativeLayout rl_appslist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_desk);
        rl_appslist = (RelativeLayout) findViewById(R.id.rl_appslist);
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        Drawable drawable = wpm.getDrawable();
        Bitmap wallpaper = ((BitmapDrawable) drawable).getBitmap();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Each side is the smaller of the screen and wallpaper sizes, so the crop never exceeds
        // the wallpaper bounds; a 1080x1920 screen and a 2160x1920 wallpaper give a 1080x1920 crop
        // taken from the top-left corner.
        int[] cropSize = {
                displayMetrics.widthPixels <= wallpaper.getWidth() ? displayMetrics.widthPixels : wallpaper.getWidth(),
                displayMetrics.heightPixels <= wallpaper.getHeight() ? displayMetrics.heightPixels
                        : wallpaper.getHeight(),
        };
        Bitmap bitmap = Bitmap.createBitmap(wallpaper, 0, 0, cropSize[0], cropSize[1]);
        BitmapDrawable draw = new BitmapDrawable(bitmap);
        rl_appslist.setBackgroundDrawable(draw);
        ci_entrance_icon = (CircleImageView) findViewById(R.id.ci_entrance_icon);
        ci_entrance_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeskActivity.this, MainActivity.class);
                intent.putExtra("deskstart", true);
                startActivity(intent);
            }
        });

        et_search_input = (EditText) findViewById(R.id.et_search_input);
        setEditAction(et_search_input);
        dbhelper = new DataBaseHandler(DeskActivity.this);
        // The flag lives in Utils' saved settings, so both tables are seeded only on the first
        // run; it is saved after both calls, so if the first run stops between them, both are
        // seeded again next time.
        if (!Utils.getInstance(this).getBoolean("init_common_tool_db", false)) {
            // 初始化常用应用数据库
            dbhelper.InitLimitedAppInfo("commonapp_info");
            // 初始化工具应用数据库
            dbhelper.InitLimitedAppInfo("toolapp_info");
            Utils.getInstance(this).save("init_common_tool_db", true);
        }
        tabHost = getTabHost();

        // The order of these calls sets the tab indices 0, 1 and 2 that the fling handler steps
        // through.
        initWidget("常用应用", CommonAppActivity.class);
        initWidget("最近使用", LatestAppActivity.class);
        initWidget("工具应用", ToolAppActivity.class);


        tabHost.setCurrentTab(0);
        // Counted after the three addTab calls, so this is 3.
        tabCount = tabHost.getTabWidget().getChildCount();

        // Example: a 1080-pixel-wide screen gives 216 pixels.
        flaggingWidth = displayMetrics.widthPixels / 5; // 设置多大距离以上滑到另一Tab,这里为1/5屏幕宽
        // Created after tabHost and tabCount are set, because the fling handler reads both.
        gestureDetector = new GestureDetector(this.new TabHostTouch());

        // 启动广播,点击home键效果
        IntentFilter homeActionFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(homeReceiver, homeActionFilter);
        startService(new Intent(this, LatestAppService.class));

        MobclickAgent.onEvent(DeskActivity.this, "frequentlyused");
    }

    /**
     * 点击"应用搜索"进行全局搜索
     */
    private void setEditAction(EditText searchInput) {
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeskActivity.this, SearchWindowPage.class);
                startActivity(intent);
                /** 进入动画效果 */
                overridePendingTransition(R.anim.slide_down_out_fast, R.anim.slide_up_in_fast);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // onTouchEvent returns true when the listener consumes the event, here when onFling
        // switches tabs; the event is then turned into a cancel before dispatch, so views inside
        // the tab drop the gesture instead of treating its end as a tap or scroll.
        if (gestureDetector.onTouchEvent(event)) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(event);
    }

    /** 滑动切换Tab */
    private class TabHostTouch extends SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            boolean canResolved = false;
            // 移动的条件：x轴滑动距离需要大于y轴
            if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
                // 从左至右滑动
                if (e1.getX() - e2.getX() <= -flaggingWidth) {
                    // Example: a fling from x=100 to x=400 gives -300, which is at most -216 on a
                    // 1080-pixel screen, so the previous tab is shown; from tab 0 this wraps to
                    // tabCount - 1, tab 2.
                    currentTabID = tabHost.getCurrentTab() - 1;
                    if (currentTabID < 0) {
                        currentTabID = tabCount - 1;
                    }
                    tabHost.setCurrentTab(currentTabID);
                    et_search_input.setHint("搜索软件、游戏");
                    canResolved = true;
                } else if (e1.getX() - e2.getX() >= flaggingWidth) {
                    currentTabID = tabHost.getCurrentTab() + 1;
                    if (currentTabID > tabCount - 1) {
                        currentTabID = 0;
                    }
                    tabHost.setCurrentTab(currentTabID);
                    et_search_input.setHint("搜索软件、游戏");
                    canResolved = true;
                }
            }
            // Returning true makes dispatchTouchEvent cancel the event.
            return canResolved;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fullscreen adds the fullscreen flag and clears the force-not-fullscreen flag; the other
     * branch only adds the force-not-fullscreen flag.
     */
    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Finishes the desk when the system closes dialogs because the home key was pressed; it
     * ignores other reasons and broadcasts with no reason extra.
     */
    final private BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        final String SYS_KEY = "reason";

        final String SYS_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYS_KEY);
                if (reason != null) {
                    if (reason.equals(SYS_HOME_KEY)) {
                        finish();
                    }
                }
            }
        }
    };

    /**
     * The label serves as both the tab tag and its indicator text, and the tab content is the
     * given activity started inside the tab.
     */
    private void initWidget(String tab, Class cls) {
        Intent intent = null;
        TabSpec tabSpec = null;
        intent = new Intent().setClass(this, cls);
        TabHost tabHost = getTabHost();
        tabSpec = tabHost.newTabSpec(tab).setIndicator(tab).setContent(intent);
        tabHost.addTab(tabSpec);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        if (homeReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered, so the call is
                // wrapped and a failure is only logged.
                unregisterReceiver(homeReceiver);
            } catch (Exception e) {
                Log.e("TT", "unregisterReceiver homeReceiver failure :" + e.getCause());
            }
        }
    }
}
