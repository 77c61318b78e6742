/*
 * Shows one gift row: an icon, a title, an end date, the remaining percentage as both text and
 * progress bar, and a button labelled get or see. The constructor inflates the gift_item layout
 * and finds the child views. setData then fills them from a Gift record and loads the icon through
 * the inherited setIcon.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.Gift;
import android.liqucn.util.StringUtil;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;

public class GiftItemView extends BaseIconItemView {

	protected ImageView mIconImageView;
	protected TextView mTitleTextView;
	protected TextView mDateTextView;
	protected TextView mDownloadSppedText;
	protected ProgressBar mDownloadProgress;
	protected Button mDownloadButton;

	private Gift mItem;

	public GiftItemView(Context context) {
		super(context);
		initAppItemView();
	}

	private void initAppItemView() {
		LayoutInflater.from(getContext()).inflate(R.layout.gift_item, this);
		mIconImageView = (ImageView) this.findViewById(R.id.icon);
		mTitleTextView = (TextView) this.findViewById(R.id.title);
		mDateTextView = (TextView) this.findViewById(R.id.date);
		mDownloadSppedText = (TextView) this
				.findViewById(R.id.download_speed_text);
		mDownloadProgress = (ProgressBar) this
				.findViewById(R.id.download_progressbar);
		mDownloadButton = (Button) this.findViewById(R.id.download_button);
		// The label starts as get; setData sets it again on every bind.
		mDownloadButton.setText(R.string.gift_btn_get);

	}

	public void setData(Gift item, Drawable defaultDrawable,
			ImageCache.OnIconLoadCompleteListener iconListener) {
		// item must be non-null, since its fields are read straight away.
		mItem = item;

		this.setIcon(mItem.mIconUrl, mIconImageView, defaultDrawable,
				iconListener);
		mTitleTextView.setText(mItem.mTitle);
		// The end date string is shown as stored, after a fixed Chinese label, without any date
		// formatting.
		mDateTextView.setText("截止日期：" + item.mDateEnd);
		mDownloadSppedText.setText("剩余：" + item.mPercent + "%");

		// The same percentage feeds both the text and the bar, so the bar shows what remains.
		mDownloadProgress.setProgress(item.mPercent);

		// A null, empty or whitespace-only received code means the gift has not been claimed, so
		// the button offers get; any other value switches it to see.
		if (StringUtil.isEmptyOrWhitespace(item.mReceivedCode)) {
			mDownloadButton.setText(R.string.gift_btn_get);
		} else {
			mDownloadButton.setText(R.string.gift_btn_see);
		}
	}
}
