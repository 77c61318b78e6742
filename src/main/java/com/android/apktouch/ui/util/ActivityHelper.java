/*
 * Gives an Activity a lazily inflated title bar and forwards key events to a parent Activity.
 * Every title-bar method first inflates the title bar stub, then looks up its own child by id,
 * shows it and sets a click handler. Any id that is not found is skipped, so callers may use any
 * subset in any order. onKeyUp and onKeyDown forward to the host Activity when there is one, and
 * onDestory removes a download-count listener from the application singleton.
 */
package com.android.apktouch.ui.util;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.R;
import com.android.apktouch.business.DownloadCountBusiness;
import com.android.apktouch.ui.activity.SearchActivity;
import com.android.apktouch.util.GlobalUtil;

public class ActivityHelper {

  /**
   * Protected so subclasses can reach the wrapped activity.
   */
  protected Activity mActivity;

  private DownloadCountBusiness.OnDownloadCountChangeListener mOnDownloadCountChangeListener;

  public static ActivityHelper createInstance(Activity activity) {

    return new ActivityHelper(activity);
  }

  protected ActivityHelper(Activity activity) {
    mActivity = activity;
  }

  private void initTitleView() {
    // The stub is found only before its first inflate, because inflate() replaces it in the
    // hierarchy; later calls get null and skip, so repeated calls are harmless.
    ViewStub stub = (ViewStub) mActivity.findViewById(R.id.titlebar_viewstub);
    if (stub != null) {
      stub.inflate();
    }
  }

  /**
   * 设置title栏的标题
   */
  public void setTitleBarTitle(CharSequence title) {
    initTitleView();
    TextView titleTextView = (TextView) mActivity.findViewById(R.id.title_txt);
    if (titleTextView != null) {
      titleTextView.setText(title);
    }
  }

  public void setTitleBarSearchButton() {
    initTitleView();

    ImageView searchButton = (ImageView) mActivity.findViewById(R.id.set_confirm);
    if (searchButton != null) {
      searchButton.setVisibility(View.VISIBLE);
      searchButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Opens SearchActivity through GlobalUtil, using the clicked view's context.
          GlobalUtil.startActivity(v.getContext(), SearchActivity.class);
        }
      });
    }
  }

  public void setTitleBarBackButton() {
    initTitleView();

    View backButton = mActivity.findViewById(R.id.back_left);
    if (backButton != null) {
      backButton.setVisibility(View.VISIBLE);
      backButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Routes through onBackPressed so the activity's own back handling applies.
          mActivity.onBackPressed();
        }
      });
    }
  }

  public void setTitleBarMoreButton(View.OnClickListener listener)  {
    initTitleView();

    View moreButton = mActivity.findViewById(R.id.title_more_button);
    if (moreButton != null) {
      moreButton.setVisibility(View.VISIBLE);
      moreButton.setOnClickListener(listener);
    }
  }
  public void setFloatViewHomeButton()  {

  }

  public void setTitleBarShareButton(View.OnClickListener listener) {
    initTitleView();

    View shareButton = mActivity.findViewById(R.id.title_share_button);
    if (shareButton != null) {
      shareButton.setVisibility(View.VISIBLE);

      shareButton.setOnClickListener(listener);
    }
  }

  public LinearLayout getTitleBarCustomButtonRootView() {
    initTitleView();

    // Returns null when the layout lacks this id; callers add their own buttons to the returned
    // layout.
    return (LinearLayout) mActivity.findViewById(R.id.title_custom_button_root);
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {

    // getParent is non-null only for an embedded child activity; otherwise false is returned so
    // the caller can fall back to default handling.
    Activity parent = mActivity.getParent();

    return parent != null && parent.onKeyUp(keyCode, event);

  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {

    Activity parent = mActivity.getParent();

    return parent != null && parent.onKeyDown(keyCode, event);
  }

  public void onDestory() {

    // Unregisters only when a listener is held; otherwise nothing happens.
    if (mOnDownloadCountChangeListener != null) {

      MarketApplication.getInstance().unregisterDownloadCountChangeListener(
          mOnDownloadCountChangeListener);
    }
  }
}
