/*
 * Full-screen single-pane activity that shows ScreenshotFragment, handing it the launching
 * intent's extras (position, screenshot list, orientation flag) as fragment arguments. Leaving
 * with back clears the application-level data stored under the click-to-show-urls key.
 */
package com.android.apktouch.ui.activity;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.R;
import com.android.apktouch.ui.fragment.ScreenshotFragment;

public class ScreenshotActivity extends BaseSinglePaneActivity {
    public static final String EXTRA_POSITION = "extra_position";
    public static final String EXTRA_SCREENSHOT_LIST = "extra_screenshot_list";
    public static final String EXTRA_IS_HORIZONTAL = "extra_is_horizontal";
    public static final String EXTRA_SCREENSHOT_CLICK_TO_SHOW_URLS = "extra_screenshot_click_to_show_urls";
    
    @Override
    protected int getStatusBarColor() {
        return (getResources().getColor(R.color.title_bar));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate so the window is configured before the
        // base class builds its content.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment onCreatePane() {
        ScreenshotFragment fragment = new ScreenshotFragment();
        // The fragment reads position, list and orientation from these arguments, which are
        // converted from the intent extras.
        fragment.setArguments(intentToFragmentArguments(getIntent()));
        
        return fragment;
    }
    
    @Override
    public void onBackPressed() {
        // Drops the shared entry keyed by EXTRA_SCREENSHOT_CLICK_TO_SHOW_URLS, then lets the
        // normal back handling finish the activity.
        MarketApplication application = (MarketApplication) getApplication();
        if (application != null) {
            application.removeData(EXTRA_SCREENSHOT_CLICK_TO_SHOW_URLS);
        }
        super.onBackPressed();
    }
}
