/*
 * Binds an App to a list row built on BaseAppItemView. setupViews supplies the shared widgets,
 * then setData fills in the rating, icon, title, type-specific badges or rank, summary, download
 * button and size text. The type argument picks the mode: 0 shows the two badge images, 1 and 3
 * show a rank number, and 2 skips the download button setup. The PackageInfos fetched in setData
 * is what getPackageInfos returns to the base class, so it is looked up before setButton runs.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.util.ApkUtil;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.StringUtil;
import android.liqucn.util.ViewUtil;
import android.view.View;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.ui.view.MyRatingBar;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class AppItemView extends BaseAppItemView {

	private View mGuanfangView;
	private View mWangyouView;
	private TextView mSummaryTextView;
	private Map<String, IItem> mCheckedItem;
	private TextView mRankTextView;
	// 评分
	private MyRatingBar mRatingBar;

	private PackageInfos mPackageInfos;
	private App mItem;
	/**
	 * Read on every setData call, so change it before binding to show or hide the summary line.
	 */
	private boolean mShowSummary = true;
	private Context mContext;
	private BaseAdapter<IItem> mAdapter;

	public AppItemView(Context context, BaseAdapter<IItem> adapter) {
		super(context,adapter);
		this.mContext = context;
		this.mAdapter = adapter;
		initAppItemView();
	}

	private void initAppItemView() {
		setupViews(R.layout.app_item);

		mSummaryTextView = (TextView) findViewById(R.id.summary_text);
		mGuanfangView = findViewById(R.id.guanfang_image);
		mWangyouView = findViewById(R.id.wangyou_image);
		mRankTextView = (TextView) findViewById(R.id.rank_text);
		mRatingBar = (MyRatingBar) findViewById(R.id.myRatingBar);
	}

	public void setShowSummary(boolean show) {
		mShowSummary = show;
	}

	public void setData(int position, App item, Drawable defaultDrawable, ImageCache.OnIconLoadCompleteListener l, int type) {
		mItem = item;
		// 设置评分
		if (!StringUtil.isEmpty(item.mHot)) {
			// mHot is a percentage string; the part before "%" times 0.05 maps 0-100 to a 0-5
			// rating, e.g. "80%" -> 80 * 0.05 = 4.0.
			mRatingBar.setRating(Float.parseFloat(item.mHot.substring(0, item.mHot.indexOf("%"))) * 0.05f);
		} else {
			// An empty hot value falls back to a middle rating of 3.
			mRatingBar.setRating(3.0f);
		}
		if (!StringUtil.isEmpty(item.mIconUrl)) {
			Picasso.with(mContext).load(item.mIconUrl).placeholder(R.drawable.ic_icon_default) // optional
					.error(R.drawable.ic_icon_default) // optional
					.into(mIconImageView);
		}
		mTitleTextView.setText(item.mName);

		if (type == 0) {
			ViewUtil.setViewVisibility(mGuanfangView, item.mIsGuanfang ? View.VISIBLE : View.GONE);
			ViewUtil.setViewVisibility(mWangyouView, item.mIsWangyou ? View.VISIBLE : View.GONE);
		} else if (type == 1 || type == 3) {
			// 排行榜的第一到第三名的数字背景设置
			if (position == 0) {

				// The first three positions use image backgrounds with empty text instead of a
				// number.
				mRankTextView.setBackgroundResource(R.drawable.num_1);
				mRankTextView.setText("");
			} else if (position == 1) {
				mRankTextView.setBackgroundResource(R.drawable.num_2);
				mRankTextView.setText("");
			} else if (position == 2) {
				mRankTextView.setBackgroundResource(R.drawable.num_3);
				mRankTextView.setText("");
			} else {
				// Positions from 3 onward show the one-based rank as text on the generic
				// background, e.g. position 3 shows "4".
				mRankTextView.setTextColor(getResources().getColor(R.color.rank_num_text));
				mRankTextView.setBackgroundResource(R.drawable.rank_num_bg);
				mRankTextView.setText(String.valueOf(position + 1));

			}
			ViewUtil.setViewVisibility(mRankTextView, View.VISIBLE);
		}
		// Installed version code of this package, used by setButton and setSizeView to choose
		// between install and update display.
		int oldVersionCode = ApkUtil.getVersionCode(getContext(), mItem.mPackageName);
		if (mShowSummary) {
			mSummaryTextView.setText(item.mSummary);
			mSummaryTextView.setVisibility(View.VISIBLE);
		} else {
			mSummaryTextView.setVisibility(View.GONE);
		}
		// Fetched before setButton, which reads it through getPackageInfos.
		mPackageInfos = PackageInfos.getPackageInfo(getContext().getContentResolver(), item.mPackageName);

		if (type != 2) {
			setButton(oldVersionCode, mItem);
		}
		// setSizeView reads the version and patch from mButtonBusiness, which setButton has just
		// loaded for this item whenever type is not 2.
		setSizeView(oldVersionCode, mItem.mSizeText);

	}

	@Override
	protected PackageInfos getPackageInfos() {
		return mPackageInfos;
	}

	public void setCheckedItem(Map<String, IItem> checkedItem) {
		mCheckedItem = checkedItem;
	}

	/**
	 * Empty body: this row type takes no action of its own when the button business reports a
	 * download start.
	 */
	@Override
	public void startDownLoad(boolean isUpdate, int type, IItem data) {

	}

}
