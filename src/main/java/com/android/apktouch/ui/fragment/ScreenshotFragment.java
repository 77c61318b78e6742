/*
 * Full-screen screenshot viewer that reads the URL list, starting position and orientation flag
 * from the fragment arguments, shows them in a gallery and draws one indicator dot per screenshot.
 * Selecting an item highlights its dot and records its URL in a set held by the application
 * object, and tapping an item goes back. loadFromArguments runs in onCreate, before setupViews,
 * which needs mScreenshotUrlList for both the adapter and the dots.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.R;
import com.android.apktouch.ui.activity.BaseActivity;
import com.android.apktouch.ui.adapter.ScreenshotAdapter;
import com.android.apktouch.ui.view.LowSpeedGallery;

import java.util.HashSet;
import java.util.List;

@SuppressLint("InflateParams")
public class ScreenshotFragment extends BaseFragment {
    private LinearLayout mIndicatorView;

    private List<String> mScreenshotUrlList;
    /**
     * Set fetched from the application's data store; when it is null, selections are not recorded.
     */
    private HashSet<String> mScreenshotClickToShowUrlSet;
    private int mPosition;
    private boolean mIsHorizontal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadFromArguments(getArguments());
    }

    private void loadFromArguments(Bundle arguments) {
        // The bundle is turned back into an Intent so the extras can be read with the Intent
        // getters.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mScreenshotClickToShowUrlSet = (HashSet) MarketApplication.getInstance().getData("extra_screenshot_click_to_show_urls");


        mScreenshotUrlList = (List) intent.getSerializableExtra("extra_screenshot_list");
        // Without extras the viewer starts at the first screenshot in non-horizontal mode.
        mPosition = intent.getIntExtra("extra_position", 0);
        mIsHorizontal = intent.getBooleanExtra("extra_is_horizontal", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screenshot, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        setupIndicatorView(rootView);

        LowSpeedGallery gallery = (LowSpeedGallery) rootView.findViewById(R.id.screenshot_lowspeed_gallery);
        gallery.setAdapter(new ScreenshotAdapter(getActivity(), mScreenshotUrlList, mIsHorizontal));
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // Every dot is reset on each selection, so exactly the dot at the selected
                // position shows as focused; this relies on there being one dot per adapter item.
                int children = mIndicatorView.getChildCount();
                for (int i = 0; i < children; i++) {
                    ImageView child = (ImageView) mIndicatorView.getChildAt(i);
                    if (i == position) {
                        child.setImageResource(R.drawable.ic_screenshot_focused);
                    } else {
                        child.setImageResource(R.drawable.ic_screenshot_normal);
                    }

                    child.getDrawable().setCallback(null);
                }
                if (mScreenshotClickToShowUrlSet!=null) {
                    // The cast expects the adapter item to be the screenshot URL string.
                    String selectedUrl = (String) parent.getAdapter().getItem(position);
                    mScreenshotClickToShowUrlSet.add(selectedUrl);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any tap on a screenshot closes the viewer through back navigation.
                getActivity().onBackPressed();
            }
        });
        // Done after the selection listener is set, so the starting selection paints the dots,
        // which are created without an image.
        gallery.setSelection(mPosition);
    }

    private void setupIndicatorView(View rootView) {
        mIndicatorView = (LinearLayout) rootView.findViewById(R.id.screenshot_indicator);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // getDimension yields pixels as a float; the cast truncates it.
        int paddingInPixels = (int) getResources().getDimension(R.dimen.screenshot_indicator_padding);

        lp.leftMargin = paddingInPixels;
        lp.rightMargin = paddingInPixels;

        // One empty dot per URL, all sharing the same layout params with equal side margins.
        for (String url : mScreenshotUrlList) {
            ImageView indicator = new ImageView(getActivity());
            mIndicatorView.addView(indicator, lp);
        }
    }
}
