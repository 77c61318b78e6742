/*
 * Shows an app's description, update notes, version, date and screenshot gallery from an AppDetail
 * passed in the fragment arguments. onCreate reads the arguments and the length limit, and
 * onCreateView then inflates the layout and binds the views through setupViews. Descriptions
 * longer than the limit after HTML parsing are cut and ended with "...", and a more/less button
 * uses its view tag as the expanded flag to swap between the cut and full text. Update notes
 * appear only when the installed version code is lower than the detail's. Screenshot clicks either
 * open a viewer or, when images are hidden in settings, first add the URL to a set shared with the
 * adapter.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.liqu.market.model.AppDetail;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.DateUtil;
import android.liqucn.util.DeviceUtil;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.R;
import com.android.apktouch.ui.adapter.AppDetailScreenshotAdapter;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.ui.view.FlatGallery;

import java.util.HashSet;

@SuppressLint("InflateParams")
public class AppDetailFragment extends BaseFragment {
    private View mRootView;
    /**
     * Limit compared against the character length of the parsed HTML text, not a word count.
     */
    private int mDescMaxWords;
    private AppDetail mAppDetail;

    private View mDetailDescRootView;
    private TextView mDescTextView;
    private TextView mDescMoreButton;

    private View mUpdateDescRootView;
    private TextView mUpdateDescTextView;
    private TextView mUpdateDescMoreButton;

    private View mScreenshotRootView;
    private FlatGallery mScreenshotGallery;
    private View mScreenshotIndicator;
    private AppDetailScreenshotAdapter mScreenshotAdapter;

    // 版本号
    private TextView mUpdateVersion;
    // 日期
    private TextView mUpdateTime;

    // 记录点击后展示的截图地址
    private HashSet<String> mScreenshotClickToShowUrlSet;

    private int mViewType;
    private int mScreenWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs an arguments bundle holding an AppDetail under "extra_data"; setupAppDesc
        // dereferences it with no null check.
        mAppDetail = (AppDetail) getArguments().getSerializable("extra_data");
        mDescMaxWords = getResources().getInteger(R.integer.desc_default_words);
        mViewType = getArguments().getInt("extra_view_type", 1);
        // The right edge of the screen rect is used as the screen width for sizing and placing the
        // screenshot indicator.
        mScreenWidth = DeviceUtil.getScreenRect(getActivity()).right;
        // The same set instance goes to the adapter and, on click, to the application data store,
        // so they all see the same set.
        mScreenshotClickToShowUrlSet = new HashSet<String>();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is null when there are no screenshots. Otherwise each resume rebinds the
        // rows so they reflect state the adapter reads, such as the shared URL set.
        if (mScreenshotAdapter != null) {
            mScreenshotAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root layout params from the XML are not applied.
        mRootView = inflater.inflate(R.layout.fragment_app_detail, null);
        setupViews(inflater, mRootView);

        return mRootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        mScreenshotRootView = rootView.findViewById(R.id.detail_screenshot_root);
        mDescTextView = (TextView) rootView.findViewById(R.id.desc_txt);
        // Lets users follow links in the parsed HTML text.
        mDescTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mDescMoreButton = (TextView) rootView.findViewById(R.id.more_btn);
        mDescMoreButton.setText(getString(R.string.btn_detail_more));
        mDescMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDescMoreButton.getVisibility() == View.GONE) {
                    return;
                }
                // The tag holds the expanded state. A null tag before the first click counts as
                // collapsed, so the first click expands the text.
                Boolean expanded = (Boolean) v.getTag();
                if (expanded != null && expanded) {
                    mDescTextView.setText(getDetailCollapseText());
                    mDescMoreButton.setText(getString(R.string.btn_detail_more));
                    mDescMoreButton.setTag(false);
                } else {
                    // Reparses the full HTML each time the text expands; nothing is cached.
                    mDescTextView.setText(Html.fromHtml(mAppDetail.mDescription));
                    mDescMoreButton.setText(getString(R.string.btn_detail_less));
                    mDescMoreButton.setTag(true);
                }
            }
        });

        mUpdateDescRootView = rootView.findViewById(R.id.detail_update_desc_root);
        mDetailDescRootView = rootView.findViewById(R.id.detail_desc_root);
        mUpdateDescTextView = (TextView) rootView.findViewById(R.id.update_desc_txt);
        mUpdateDescTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mUpdateDescMoreButton = (TextView) rootView.findViewById(R.id.update_more_btn);
        mUpdateDescMoreButton.setText(getString(R.string.btn_detail_more));
        mUpdateDescMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mUpdateDescMoreButton.getVisibility() == View.GONE) {
                    return;
                }
                Boolean expanded = (Boolean) v.getTag();
                if (expanded != null && expanded) {
                    mUpdateDescTextView.setText(getUpdateDetailCollapseText());
                    mUpdateDescMoreButton.setText(getString(R.string.btn_detail_more));
                    mUpdateDescMoreButton.setTag(false);
                } else {
                    mUpdateDescTextView.setText(Html.fromHtml(mAppDetail.mUpdateDescription));
                    mUpdateDescMoreButton.setText(getString(R.string.btn_detail_less));
                    mUpdateDescMoreButton.setTag(true);
                }
            }
        });

        mScreenshotGallery = (FlatGallery) rootView.findViewById(R.id.screenshot_gallery);
        mScreenshotIndicator = rootView.findViewById(R.id.screenshot_indicator);

        mUpdateVersion = (TextView) rootView.findViewById(R.id.update_version);
        mUpdateTime = (TextView) rootView.findViewById(R.id.update_date);

        // Must run after the views above are found and after onCreate has set mAppDetail.
        setupAppDesc();
        setupAppDetailScreenshot();
    }

    /**
     * Keeps the spans of the first mDescMaxWords characters and appends "...". For example, with a
     * limit of 100, a 250-character parsed text becomes 103 characters. Text at or under the limit
     * is returned unchanged.
     */
    private CharSequence getDetailCollapseText() {
        Spanned spanned = Html.fromHtml(mAppDetail.mDescription);
        CharSequence text = spanned;
        if (spanned.length() > mDescMaxWords) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(spanned, 0, mDescMaxWords).append("...");
            text = builder;
        }
        return text;
    }

    /**
     * Same truncation as getDetailCollapseText, applied to the update notes.
     */
    private CharSequence getUpdateDetailCollapseText() {
        Spanned spanned = Html.fromHtml(mAppDetail.mUpdateDescription);
        CharSequence text = spanned;
        if (spanned.length() > mDescMaxWords) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(spanned, 0, mDescMaxWords).append("...");
            text = builder;
        }
        return text;
    }

    private void setupAppDesc() {
        // A null or empty description hides the whole description block.
        if (!TextUtils.isEmpty(mAppDetail.mDescription)) {
            mDetailDescRootView.setVisibility(View.VISIBLE);
            // Like getDetailCollapseText, this test uses the length after tags are parsed.
            if (Html.fromHtml(mAppDetail.mDescription).length() > mDescMaxWords) {
                mDescTextView.setText(getDetailCollapseText());
                mDescMoreButton.setVisibility(View.VISIBLE);
            } else {
                mDescTextView.setText(Html.fromHtml(mAppDetail.mDescription));
                mDescMoreButton.setVisibility(View.GONE);
            }
        } else {
            mDetailDescRootView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mAppDetail.mUpdateDescription)) {
            // The update notes are shown only when the installed version code is lower than the
            // detail's mVersionCode.
            int version = ApkUtil.getVersionCode(getActivity(), mAppDetail.mPackageName);
            if (version < mAppDetail.mVersionCode) {
                if (Html.fromHtml(mAppDetail.mUpdateDescription).length() > mDescMaxWords) {
                    mUpdateDescTextView.setText(getUpdateDetailCollapseText());
                    mUpdateDescMoreButton.setVisibility(View.VISIBLE);
                } else {
                    mUpdateDescTextView.setText(Html.fromHtml(mAppDetail.mUpdateDescription));
                    mUpdateDescMoreButton.setVisibility(View.GONE);
                }
                mUpdateDescRootView.setVisibility(View.VISIBLE);
            } else {
                mUpdateDescRootView.setVisibility(View.GONE);
            }
        } else {
            mUpdateDescRootView.setVisibility(View.GONE);
        }


        mUpdateVersion.setText("Edition：" + mAppDetail.mVersionName);
        // mDate is in seconds. Multiplying by 1000L keeps the product a long, because
        // 1,500,000,000 seconds times 1000 would overflow an int.
        mUpdateTime.setText("Update time：" + DateUtil.format(mAppDetail.mDate * 1000L, "yyyy-MM-dd"));

    }

    private void setupAppDetailScreenshot() {
        // With no screenshots the section is hidden and no adapter is created, so onResume skips
        // the refresh.
        if (mAppDetail.mScreenshotList == null || mAppDetail.mScreenshotList.size() == 0) {
            mScreenshotRootView.setVisibility(View.GONE);
            return;
        }

        mScreenshotAdapter = new AppDetailScreenshotAdapter(getActivity(), mAppDetail.mScreenshotList,
                mAppDetail.mScreenshotInfo, mScreenshotClickToShowUrlSet);
        mScreenshotGallery.setAdapter(mScreenshotAdapter);
        mScreenshotGallery.setOnScrollChangeListener(new FlatGallery.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(int scrollX, int maxX) {
                mScreenshotAdapter.getCount();
                LinearLayout.LayoutParams lp;
                // Indicator width is 26% of the screen for landscape screenshots (width greater
                // than height) and a wider fraction otherwise.
                if (mAppDetail.mScreenshotInfo != null
                        && mAppDetail.mScreenshotInfo.mWidth > mAppDetail.mScreenshotInfo.mHeight) {
                    lp = new LinearLayout.LayoutParams((int) ((mScreenWidth * 0.26d)),
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    lp = new LinearLayout.LayoutParams((int) ((mScreenWidth * 0.6699999999999999d)),
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                // Places the indicator by scroll fraction. For example, scrollX 300 of maxX 600 on
                // a 1080-pixel screen gives a left margin of 540.
                lp.leftMargin = (int) ((float) scrollX / maxX * mScreenWidth);
                mScreenshotIndicator.setLayoutParams(lp);
            }
        });

        mScreenshotGallery.setOnItemClickListener(new FlatGallery.OnItemClickListener() {

            @Override
            public void onItemClick(FlatGallery parent, View view, int position) {
                // Adapter items are screenshot URL strings; this one is used as the key in the
                // shared set.
                String screenshotUrl = (String) parent.getAdapter().getItem(position);
                // With images enabled, the shared set is published under the key before the viewer
                // opens at the clicked position.
                if (getSettings().isShowImage()) {
                    MarketApplication.getInstance().putData("extra_screenshot_click_to_show_urls",
                            mScreenshotClickToShowUrlSet);
                    boolean isHorizontal = mAppDetail.mScreenshotInfo != null
                            && mAppDetail.mScreenshotInfo.mWidth > mAppDetail.mScreenshotInfo.mHeight;
                    Helper.startScreenshotActivity(view.getContext(), mAppDetail.mScreenshotList, position,
                            isHorizontal);
                } else {
                    // With images disabled, a URL already in the set opens the viewer the same way
                    // as above.
                    if (mScreenshotClickToShowUrlSet.contains(screenshotUrl)) {
                        MarketApplication.getInstance().putData("extra_screenshot_click_to_show_urls",
                                mScreenshotClickToShowUrlSet);
                        boolean isHorizontal = mAppDetail.mScreenshotInfo != null
                                && mAppDetail.mScreenshotInfo.mWidth > mAppDetail.mScreenshotInfo.mHeight;
                        Helper.startScreenshotActivity(view.getContext(), mAppDetail.mScreenshotList, position,
                                isHorizontal);
                    } else {
                        // The first click on a hidden screenshot only adds its URL and rebinds, so
                        // the adapter can show it; a second click opens the viewer.
                        mScreenshotClickToShowUrlSet.add(screenshotUrl);
                        mScreenshotAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Runs FlatGallery.performLayout on the gallery 100 ms after setup, not synchronously
        // inside setupViews.
        mScreenshotGallery.postDelayed(new Runnable() {
            @Override
            public void run() {
                FlatGallery.performLayout(mScreenshotGallery);
            }
        }, 100);
    }

}
