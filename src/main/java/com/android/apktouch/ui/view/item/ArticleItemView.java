/*
 * Shows one article row: the title, a count, the time, and a strip of up to six app icons from the
 * article. The count is page views, or the comment count when page views is exactly "0". The
 * screen width is read once at construction and used to size every icon. setData tags the icon
 * strip with the article id and records the title-to-id pair in tags. setIcons then rebuilds the
 * strip only when the id stored for the current title equals that tag.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqucn.market.model.Article;
import android.liqucn.util.ViewUtil;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.util.DisplayImageOptionsHelper;
import com.android.apktouch.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class ArticleItemView extends BaseIconItemView {

	private TextView mTitleTextView;
	private TextView mCommentTextView;
	private TextView mTimeTextView;
	private LinearLayout mLinearIcons;
	private Article mItem;
	WindowManager wm;
	/**
	 * Default display width in pixels, read once in the constructor and used by
	 * setImgLayoutParams.
	 */
	int width;
	private Context context;
	/**
	 * Maps title to article id in insertion order; each distinct title bound to this view adds one
	 * entry, and a repeated title overwrites its id.
	 */
	private Map<String, String> tags = new LinkedHashMap<String, String>();

	public ArticleItemView(Context context) {
		super(context);
		this.context = context;
		initArticleItemView();
		wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
	}

	private void initArticleItemView() {
		LayoutInflater.from(getContext()).inflate(R.layout.article_item, this);
		mTitleTextView = (TextView) findViewById(R.id.txt_article_title);
		mCommentTextView = (TextView) findViewById(R.id.txt_article_comment);
		mTimeTextView = (TextView) findViewById(R.id.txt_article_time);
		mLinearIcons = (LinearLayout) findViewById(R.id.article_icon);
	}

	public void setData(int position, Article item, Drawable defaultDrawable,
			ImageCache.OnIconLoadCompleteListener l) {
		mItem = item;
		mLinearIcons.setTag(mItem.mArticleId);
		tags.put(item.mArticleTitle, item.mArticleId);
		ViewUtil.setText(mTitleTextView, item.mArticleTitle);
		// Page views are shown unless the value is exactly "0", in which case the comment count
		// takes its place.
		if (!"0".equals(item.mPageView)) {
			ViewUtil.setText(mCommentTextView, item.mPageView);
		} else {
			ViewUtil.setText(mCommentTextView, item.mCommentcount);
		}
		ViewUtil.setText(mTimeTextView, item.mArticleTime);
		setIcons(mItem.mArticleId, l);

	}


	public void setIcons(String articleId, ImageCache.OnIconLoadCompleteListener l) {
		// Cleared first because setData can run again on the same view, and icons from the
		// previous article would otherwise stay.
		mLinearIcons.removeAllViews();
		if (tags.get(mItem.mArticleTitle).equals(mLinearIcons.getTag())) {
			// Caps the strip at six icons: 9 apps give 6 icons, and 4 apps give 4.
			if (mItem.mApps.size() > 6) {
				addImagview(6);
			} else {
				addImagview(mItem.mApps.size());
			}
		}
	}

	private void setImgLayoutParams(ImageView img) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
		// Each icon is square, one sixth of a third of the screen width, with 10 px margins on
		// both sides; e.g. width 1080 -> 360 -> 60 px.
		int w = width / 3;
		params.width = w / 6;
		params.height = params.width;

		params.leftMargin = 10;
		params.rightMargin = 10;
		img.setLayoutParams(params);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}



	private void addImagview(int number) {
		// Adds the default icon for stub, empty-uri and failure cases on top of the common
		// options.
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
				.cloneFrom(DisplayImageOptionsHelper.getCommonDisplayImageOptions())
				.showStubImage(R.drawable.ic_icon_default)
				.showImageForEmptyUri(R.drawable.ic_icon_default)
				.showImageOnFail(R.drawable.ic_icon_default)
				.build();
		for (int i = 0; i < number; i++) {
			ImageView img = new ImageView(context);
			setImgLayoutParams(img);
			ImageLoaderHelper.displayImage(mItem.mApps.get(i).mAppicon, img, null,displayImageOptions);
			mLinearIcons.addView(img);

		}
	}
}
