/*
 * Shows a titled list of apps fetched from a URL that is passed in the launching Intent. Three
 * static launchers build that Intent: one takes a given URL, and the other two build a tag or
 * category query from an AppTag. onCreate fills the title bar from the extras and shows a floating
 * home button only when the Intent asks for it. onCreatePane hands the launching Intent's extras
 * to AppListFragment as its arguments.
 */
package com.android.apktouch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.AppTag;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.apktouch.R;
import com.android.apktouch.ui.fragment.AppListFragment;

public class AppListActivity extends BaseSinglePaneActivity {

    /**
     * Sets no extra_show_go_home, so onCreate reads the default false and shows no home button.
     */
    public static void launch(Context context,String title,String url) {
        Intent intent = new Intent(context,AppListActivity.class);
        intent.putExtra("extra_title",title);
        intent.putExtra("extra_url",url);
        intent.putExtra("extra_show_summary",false);
        context.startActivity(intent);
    }

    public static void launchForTag(Context context, AppTag tag) {
        Intent intent = new Intent(context,AppListActivity.class);
        intent.putExtra("extra_title",tag.mName);
        // The tag id is appended as a query parameter; for example, a tag with mId 12 yields a URL
        // ending in "&tag_id=12".
        String url = "http://appserver.appstore.example/request_v3.php?op=tag_list" + "&tag_id="+tag.mId;
        intent.putExtra("extra_url",url);
        intent.putExtra("extra_show_summary",false);
        intent.putExtra("extra_show_go_home",true);
        context.startActivity(intent);
    }

    public static void launchForCategry(Context context, AppTag tag) {
        Intent intent = new Intent(context,AppListActivity.class);
        intent.putExtra("extra_title",tag.mName);
        // Same as launchForTag, except it requests the app_list operation and sends the id as
        // nodeid.
        String url = "http://appserver.appstore.example/request_v3.php?op=app_list" + "&nodeid="+tag.mId;
        intent.putExtra("extra_url",url);
        intent.putExtra("extra_show_summary",false);
        intent.putExtra("extra_show_go_home",true);
        context.startActivity(intent);
    }

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.title_bar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 中间title
        getActivityHelper().setTitleBarTitle(getIntent().getStringExtra("extra_title"));
        // 左侧图标
        getActivityHelper().setTitleBarBackButton();
        // 右侧图标
        getActivityHelper().setTitleBarSearchButton();

        // 如果需要显示回到首页按钮，则显示，否则不显示
        if (getIntent().getBooleanExtra("extra_show_go_home", false)) {
            // Shown only when a launcher set the flag; the plain launch does not set it.
            getActivityHelper().setFloatViewHomeButton();
        }
    }

    @Override
    protected Fragment onCreatePane() {
        AppListFragment fragment = new AppListFragment();
        // The arguments are built from the launching Intent, which is how extra_url and
        // extra_show_summary reach the list fragment.
        fragment.setArguments(intentToFragmentArguments(getIntent()));
        return fragment;
    }
}
