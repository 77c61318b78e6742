/*
 * Binds an installed app into a row with an uninstall button. setData fills the title, size,
 * formatted version and icon, then calls setButton. setButton reads the package's state from
 * PackageInfos through the content resolver. While the state is UNINSTALLING the button shows a
 * progress label and is disabled; in every other case, including when no record exists, it shows
 * the uninstall label and is enabled. A click passes mItem's package name to
 * GlobalUtil.startAppUninstall, so setData must run before any click.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.liqu.market.model.App;
import android.liqu.market.util.ApkUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.android.apktouch.R;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.provider.PackageState;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.util.GlobalUtil;

public class ManageAppUninstallItemView extends BaseManageItemView {
	
	private App mItem;
	
	private Button mOperateButton;
	
	public ManageAppUninstallItemView(Context context) {
		super(context);
		
		setupViews();
	}

	@Override
	protected void setupViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.manage_app_uninstall_item, this);
		super.setupViews();
		
		mSizeTextView.setVisibility(View.VISIBLE);
       	mVersionTextView.setVisibility(View.VISIBLE);
		
		mOperateButton = (Button)findViewById(R.id.operation_button);
		mOperateButton.setOnClickListener(mOnClickListener);
		changeButtonStyleToCancel(mOperateButton);
	}
	
	public void setData(App item) {
		mItem = item;
		
		mTitleTextView.setText(mItem.mName);
		mSizeTextView.setText(mItem.mSizeText);
		mVersionTextView.setText(Helper.formatVersion(mItem.mVersionName));
		
		// The icon is cached on the App so a later bind skips reading the file; if none is found,
		// the default icon is used.
		if (mItem.mIconDrawable == null) {
			mItem.mIconDrawable = ApkUtil.getApkFileIcon(getContext(), mItem.mFilePath);
		}
		if (mItem.mIconDrawable == null) {
			mIconImageView.setImageResource(R.drawable.ic_icon_default);
		} else {
			mIconImageView.setImageDrawable(mItem.mIconDrawable);
		}
		
		setButton(item);
	}

	private void setButton(App item) {
		PackageInfos info = PackageInfos.getPackageInfo(getContext().getContentResolver(), item.mPackageName);
		PackageState state = null;
		if (info != null) {
			state = info.getState();
		}
		// A missing record or a null state is treated as UNKNOW, which keeps the button enabled.
		state = state == null ? PackageState.UNKNOW : state;
		
		if (state == PackageState.UNINSTALLING) {
			mOperateButton.setText(R.string.btn_uninstalling);
			mOperateButton.setEnabled(false);
		} else {
			mOperateButton.setText(R.string.btn_uninstall);
			mOperateButton.setEnabled(true);
		}
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			GlobalUtil.startAppUninstall(v.getContext(), mItem.mPackageName);
		}
	};
}
