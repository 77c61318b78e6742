/*
 * Base for management rows. After inflating a layout with icon, title, size, version and date ids,
 * a subclass calls setupViews to look up those views. Each changeButtonStyleTo method restyles a
 * button by pairing a background drawable with a matching text color.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.apktouch.R;

public class BaseManageItemView extends RelativeLayout {

	protected ImageView mIconImageView;
	protected TextView mTitleTextView;
	protected TextView mVersionTextView;
	protected TextView mDateTextView;
	protected TextView mSizeTextView;

	public BaseManageItemView(Context context) {
		super(context);
	}

	/**
	 * Only looks views up: any id missing from the subclass layout gives a null field, and calling
	 * this before inflation leaves every field null.
	 */
	protected void setupViews() {
		mIconImageView = (ImageView) findViewById(R.id.icon);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mSizeTextView = (TextView) findViewById(R.id.size);
		mVersionTextView = (TextView) findViewById(R.id.version);
		mDateTextView = (TextView) findViewById(R.id.date);
	}

	/**
	 * The cancel, normal, import and launch styles each set both background and text color, so
	 * switching between them fully replaces the previous look.
	 */
	protected void changeButtonStyleToCancel(Button in) {
		in.setBackgroundResource(R.drawable.list_btn_cancel);
		in.setTextColor(getResources().getColor(R.color.list_btn_cancel_text));
	}

	protected void changeButtonStyleToNormal(Button in) {
		in.setBackgroundResource(R.drawable.list_btn_normal);
		in.setTextColor(getResources().getColor(R.color.colorPrimary));
	}

	protected void changeButtonStyleToImport(Button in) {
		in.setBackgroundResource(R.drawable.list_btn_import);
		in.setTextColor(getResources().getColor(R.color.colorImport));
	}
	protected void changeButtonStyleToLaunch(Button in) {
		in.setBackgroundResource(R.drawable.list_btn_launch);
		in.setTextColor(getContext().getResources().getColor(R.color.colorLaunch));
	}
}
