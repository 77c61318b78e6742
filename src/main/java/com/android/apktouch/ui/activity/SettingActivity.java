/*
 * Single-pane activity that hosts SettingFragment under a title bar with back and search buttons.
 * A floating home button is added when the launching intent sets extra_show_go_home to true.
 */
package com.android.apktouch.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.apktouch.R;
import com.android.apktouch.ui.fragment.SettingFragment;

public class SettingActivity extends BaseSinglePaneActivity {

    @Override
    protected int getStatusBarColor() {
        return (getResources().getColor(R.color.title_bar));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHelper().setTitleBarTitle(getString(
                R.string.setting_title));
        getActivityHelper().setTitleBarBackButton();
        getActivityHelper().setTitleBarSearchButton();
        // The extra defaults to false, so callers that omit it get no home button.
        if (getIntent().getBooleanExtra("extra_show_go_home", false)) {
            getActivityHelper().setFloatViewHomeButton();
        }
    }

    @Override
    protected Fragment onCreatePane() {
        return new SettingFragment();
    }
}
