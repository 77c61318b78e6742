package com.android.apktouch.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.android.apktouch.R;

/**
 * A screen made of one full-window fragment that draws its own title bar.
 */
public abstract class BaseSingleActivity extends BaseActivity {

    private static final String TAG_PANE = "single_pane";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container carries the id "main", which popups use as their anchor.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.main);
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // As in BaseSinglePaneActivity, a new pane replaces a restored one.
        Fragment pane = onCreatePane();
        if (pane.getArguments() == null) {
            pane.setArguments(intentToFragmentArguments(getIntent()));
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main, pane, TAG_PANE)
                .commit();
    }

    /**
     * The fragment this screen shows. When it has no arguments it gets the intent's extras.
     */
    protected abstract Fragment onCreatePane();
}
