/*
 * Binds a local APK file's App model into a list row with an install button and a delete button.
 * The constructor wires both buttons once. setData fills the text and icon, then offers install
 * only when the file's version code is newer than the one reported for the installed package, or
 * when none is reported. setButton then shows whether an install is already in progress, read from
 * PackageInfos. Delete is not done here: a click sends a local broadcast with the file path and
 * package name for a registered receiver to act on.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.StringUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.R;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.provider.PackageState;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.util.GlobalUtil;

import java.io.File;

public class ManageApkItemView extends BaseManageItemView {
	
	private App mItem;
	
	private Button mInstallButton;
	private Button mOperateButton;
	
	public ManageApkItemView(Context context) {
		super(context);
		
		setupViews();
	}

	@Override
	protected void setupViews() {
		// The layout is inflated into this view first, so the findViewById calls below can find
		// both buttons.
		LayoutInflater.from(getContext()).inflate(R.layout.manage_apk_item, this);
		super.setupViews();
		
		mSizeTextView.setVisibility(View.VISIBLE);
       	mVersionTextView.setVisibility(View.VISIBLE);
       	mDateTextView.setVisibility(View.VISIBLE);
       	
       	mInstallButton = (Button)findViewById(R.id.install_button);
       	mInstallButton.setText(R.string.btn_install);
       	mInstallButton.setOnClickListener(mOnInstallClickListener);
		
		mOperateButton = (Button)findViewById(R.id.operation_button);
		mOperateButton.setText(R.string.btn_delete);
		mOperateButton.setOnClickListener(mOnDeleteClickListener);
		changeButtonStyleToCancel(mOperateButton);
	}
	
	public void setData(App item, boolean isLocal) {
		mItem = item;
		
		mTitleTextView.setText(mItem.mName);
		mSizeTextView.setText(mItem.mSizeText);
		mDateTextView.setText(Helper.formatDate(mItem.mDate));
		
		// With no package name there is no version worth showing; the install button is hidden for
		// the same case further down.
		if (StringUtil.isEmpty(mItem.mPackageName)) {
			mVersionTextView.setVisibility(View.GONE);
		} else {
			mVersionTextView.setText(Helper.formatVersion(mItem.mVersionName));
			mVersionTextView.setVisibility(View.VISIBLE);
		}
		
		// The icon is cached on the App object itself, so later binds of the same item skip
		// reading it from the APK file again; if reading fails, the default icon is shown.
		if (mItem.mIconDrawable == null) {
			mItem.mIconDrawable = ApkUtil.getApkFileIcon(getContext(), mItem.mFilePath);
		}
		if (mItem.mIconDrawable == null) {
			mIconImageView.setImageResource(R.drawable.ic_icon_default);
		} else {
			mIconImageView.setImageDrawable(mItem.mIconDrawable);
		}
		
		if (StringUtil.isEmpty(mItem.mPackageName)) {
			mInstallButton.setVisibility(View.GONE);
		} else {
			// A result above zero is taken as the installed version. Example: installed 10 and
			// file 12 shows install; a file at 10 or lower hides it.
			int versionCode = ApkUtil.getVersionCode(getContext(), mItem.mPackageName);
			if (versionCode > 0) {
				if (mItem.mVersionCode > versionCode) {
					setButton(mItem);
				} else {
					mInstallButton.setVisibility(View.GONE);
				}
			} else {
				setButton(mItem);
			}
		}
	}
	
	/**
	 * Both listeners read mItem when clicked, so setData must have run first, and a rebind changes
	 * which file they act on.
	 */
	private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent("liqu.intent.action.DELETE_FILE");
			intent.putExtra("extra_file", mItem.mFilePath);
			intent.putExtra("extra_package_name", mItem.mPackageName);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		}
	};
	
	private View.OnClickListener mOnInstallClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			GlobalUtil.startAppInstall(v.getContext(), new File(mItem.mFilePath));
		}
	};
	
	/**
	 * The button is made visible again because an earlier setData on this view may have hidden it.
	 * A missing record or a null state falls back to UNKNOW, which leaves the button enabled; only
	 * INSTALLING disables it.
	 */
	private void setButton(App item) {
		PackageInfos info = PackageInfos.getPackageInfo(getContext().getContentResolver(), item.mPackageName);
		PackageState state = null;
		if (info != null) {
			state = info.getState();
		}
		state = state == null ? PackageState.UNKNOW : state;
		
		if (state == PackageState.INSTALLING) {
			mInstallButton.setText(R.string.btn_installing);
			mInstallButton.setEnabled(false);
		} else {
			mInstallButton.setText(R.string.btn_install);
			mInstallButton.setEnabled(true);
		}
		mInstallButton.setVisibility(View.VISIBLE);
	}
}
