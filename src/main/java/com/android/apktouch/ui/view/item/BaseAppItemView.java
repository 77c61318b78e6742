/*
 * Abstract base for app list rows that have a download button. The constructor creates a
 * ListDownloadButtonBusiness and registers this view as its download listener. Subclasses call
 * setupViews with their layout to look up the shared widgets, then setButton to hand the widgets,
 * adapter, package info and item to the business. setSizeView then shows the full or patch size.
 * setSizeView reads the version and patch the business holds, so setButton comes first, and
 * getPackageInfos is the hook through which subclasses supply package info.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.liqu.market.model.IItem;
import android.liqu.market.model.Patch;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.ViewUtil;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.business.ListDownloadButtonBusiness;
import com.android.apktouch.listener.AppDownLoadListener;
import com.android.apktouch.provider.PackageInfos;

public abstract class BaseAppItemView extends BaseIconItemView implements AppDownLoadListener{

	protected View mRootView;
	/***
	 * 图标
	 * */
	protected ImageView mIconImageView;
	/***
	 * 名称
	 * 
	 */
	protected TextView mTitleTextView;
	/***
	 * 大小
	 */
	protected TextView mSizeTextView;
	/***
	 * 增量大小TextView
	 * */
	protected TextView mPatchSizeTextView;
	/***
	 * 下载速度
	 * 
	 * */
	protected TextView mDownloadSppedText;
	/***
	 * 下载进度条
	 * 
	 * */
	protected ProgressBar mDownloadProgress;
	/***
	 * 按钮
	 */
	protected Button mDownloadButton;
	/***
	 * 按钮逻辑处理业务
	 * 
	 */
	protected ListDownloadButtonBusiness mButtonBusiness;

	private BaseAdapter<IItem> mAdapter;

	public BaseAppItemView(Context context, BaseAdapter<IItem> adapter) {
		super(context);
		mAdapter = adapter;
		mButtonBusiness = new ListDownloadButtonBusiness(context);
		mButtonBusiness.setDownLoad(this);
	}


	protected void setupViews(int res) {
		LayoutInflater.from(getContext()).inflate(res, this);
		mRootView = findViewById(R.id.root);
		mIconImageView = (ImageView) findViewById(R.id.icon);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mSizeTextView = (TextView) findViewById(R.id.size);
		mPatchSizeTextView = (TextView) findViewById(R.id.patch_size);
		mDownloadSppedText = (TextView) findViewById(R.id.download_speed_text);
		mDownloadProgress = (ProgressBar) findViewById(R.id.download_progressbar);
		mDownloadButton = (Button) findViewById(R.id.download_button);
		// Enlarges the download button's touch area by 30 px above and below and 5 px left and
		// right.
		expandViewTouchDelegate(mDownloadButton, 30, 30, 5, 5);

	}

	/**
	 * The button must already have a parent, because the runnable is posted to it. Posting delays
	 * reading the hit rect until after layout, when getHitRect gives real coordinates rather than
	 * zeros.
	 */
	public static void expandViewTouchDelegate(final View button, final int topbound, final int bottombound, final int leftbound, final int rightbound) {
		((View)button.getParent()).post( new Runnable() {
		@Override
		public void run() {
			Rect bounds = new Rect();
			button.setEnabled(true);
			button.getHitRect(bounds);
			bounds.top -= topbound;
			bounds.bottom += bottombound;
			bounds.left -= leftbound;
			bounds.right += rightbound;
			// A view holds only one TouchDelegate, so a later call for another child of the same
			// parent replaces this one.
			TouchDelegate touchDelegate = new TouchDelegate( bounds , button);
			if( View.class.isInstance(button.getParent()) ) {
				((View)button.getParent()).setTouchDelegate( touchDelegate );
			}
		}
		});
	}
	
	protected void setSizeView(int oldVersionCode, String size) {
		mSizeTextView.setText(size);
		// The patch is shown only when the business's version code is newer than the installed
		// one. Example: installed 10, business 12 with a patch gives a struck-through full size at
		// 10sp plus the patch size; installed 12 gives plain 12sp text with the patch hidden.
		if (mButtonBusiness.getVersionCode() > oldVersionCode && mButtonBusiness.getPatch() != null) {
			Patch patch = mButtonBusiness.getPatch();
			// setFlags replaces all paint flags, so the else branch sets ANTI_ALIAS alone to clear
			// the strike-through when the view is rebound.
			mSizeTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			mSizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			ViewUtil.setText(mPatchSizeTextView, patch.mSizeText);
			// 显示更新包的文字
			ViewUtil.setViewVisibility(mPatchSizeTextView, View.VISIBLE);
		} else {
			mSizeTextView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			mSizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			ViewUtil.setText(mPatchSizeTextView, null);
			// 隐藏更新包的文字
			ViewUtil.setViewVisibility(mPatchSizeTextView, View.GONE);

		}
	}

	/***
	 * 设置按钮的状态逻辑等
	 * 
	 * @param oldVersionCode
	 * @param item
	 * 
	 * */
	protected void setButton(int oldVersionCode, IItem item) {
		// 设置按钮的相关控件
		mButtonBusiness.setViews(mDownloadProgress, mDownloadSppedText, mDownloadButton);
		// getPackageInfos is called here, so a subclass must have its package info ready before
		// calling setButton.
		mButtonBusiness.setData(mAdapter, getPackageInfos(), item, oldVersionCode);
	}

	/**
	 * 下载包的相关信息
	 * 
	 * */
	protected abstract PackageInfos getPackageInfos();

	/**
	 * 获取跟布局
	 * 
	 * */
	@Override
	public View getRootView() {
		// Returns the inflated R.id.root child instead of the top of the view hierarchy, and is
		// null until setupViews runs.
		return mRootView;
	}
}
