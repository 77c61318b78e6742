/*
 * Hosts a NewUpdateFragment as the single pane of an update-list screen. On creation it sets a
 * fixed title and a back button, adds a floating home button when the extra_show_go_home extra is
 * true, and cancels the update notification. setupData turns off the fragment's loading view once
 * the pane exists, and protectApp just finishes.
 */
package com.android.apktouch.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.apktouch.R;
import com.android.apktouch.ui.fragment.NewUpdateFragment;
import com.android.apktouch.ui.util.Helper;

public class UpdateActivity extends BaseSinglePaneActivity {

    public static final String INTENTPAGE = "intent_page";

    /**
     * 更新列表Fragment
     */
    private NewUpdateFragment mUpdateFragment;

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.title_bar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHelper().setTitleBarTitle(getString(R.string.title_update));
        getActivityHelper().setTitleBarBackButton();

        if (getIntent().getBooleanExtra("extra_show_go_home", false)) {
            getActivityHelper().setFloatViewHomeButton();
        }

        Helper.cancelUpdateNotification(this);
    }

    @Override
    protected Fragment onCreatePane() {
        mUpdateFragment = new NewUpdateFragment();
        return mUpdateFragment;
    }

    @Override
    protected void protectApp() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setupData() {
        if (mUpdateFragment != null) {
            mUpdateFragment.changeLoadingViewState(false);
        }
    }

    /**
     * count is not used; the title is reset to the same fixed string.
     */
    public void changeTitleCount(int count) {
        getActivityHelper().setTitleBarTitle(getString(R.string.title_update));
    }
}
