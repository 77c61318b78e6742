/*
 * Single-pane activity that hosts ManageApkFragment under a title bar with a back button. A
 * floating home button is added when the launching intent sets extra_show_go_home to true, and
 * changeTitleCount lets callers append a count to the title.
 */
package com.android.apktouch.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.apktouch.R;
import com.android.apktouch.ui.fragment.ManageApkFragment;

public class ManageApkActivity extends BaseSinglePaneActivity{

    @Override
    protected int getStatusBarColor() {
        return (getResources().getColor(R.color.title_bar));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHelper().setTitleBarTitle(getString(R.string.manage_title_apk));
        getActivityHelper().setTitleBarBackButton();
        if (getIntent().getBooleanExtra("extra_show_go_home", false)) {
            getActivityHelper().setFloatViewHomeButton();
        }
    }

    @Override
    protected Fragment onCreatePane() {
        return new ManageApkFragment();
    }
    
    /**
     * Rebuilds the title from the base string on each call, so counts never pile up: num 12 gives
     * the base title followed by (12).
     */
    public  void changeTitleCount(int num){
        getActivityHelper().setTitleBarTitle(getString(R.string.manage_title_apk) + "(" + num + ")");

    }
}
