package com.android.apktouch.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.apktouch.R;

/**
 * A screen made of one fragment under a title bar stub (ActivityHelper inflates it on first use).
 */
public abstract class BaseSinglePaneActivity extends BaseActivity {

    private static final String TAG_PANE = "single_pane";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pane);

        // A new pane replaces a restored one, so the instance a subclass keeps is the attached one.
        Fragment pane = onCreatePane();
        if (pane.getArguments() == null) {
            pane.setArguments(intentToFragmentArguments(getIntent()));
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_container, pane, TAG_PANE)
                .commit();
    }

    /**
     * The fragment this screen shows. When it has no arguments it gets the intent's extras.
     */
    protected abstract Fragment onCreatePane();
}
