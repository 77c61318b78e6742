/*
 * Shows a row for a finished download, with buttons to install or launch the app, delete the file,
 * and, on the first row only, delete all files. setData binds an App record and calls setButton,
 * which stores a command constant in each button's tag. The single click listener dispatches on
 * that tag. Install and launch go through GlobalUtil, while both deletes are only requested by
 * local broadcasts for another component to carry out. setData must run before any click, because
 * the handler reads mData.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.StringUtil;
import android.liqucn.util.ViewUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.R;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.ui.dialog.NormalDialog;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.ui.util.UIConstants;
import com.android.apktouch.util.GlobalUtil;
import com.android.apktouch.util.ImageLoaderHelper;

import java.io.File;

public class DownloadedItemView extends BaseManageItemView {

	private Button mOperateButton;
	private Button mRemoveButton;
	private TextView mHeaderTextView;
	private TextView mRemoveAllButton;

	private App mData;

	/**
	 * super(context) returns before the field initializers run, so mOnClickListener is already
	 * assigned when setupViews attaches it below.
	 */
	public DownloadedItemView(Context context) {
		super(context);
		setupViews();
	}

	@Override
	protected void setupViews() {
		// Inflation comes first so that the findViewById calls here, and any in super.setupViews,
		// find the inflated children.
		LayoutInflater.from(getContext()).inflate(R.layout.downloaded_item,
				this);
		super.setupViews();
		mHeaderTextView = (TextView) this.findViewById(R.id.download_header);

		mRemoveAllButton = (TextView) this.findViewById(R.id.removeall);
		mRemoveAllButton.setOnClickListener(mOnClickListener);

		mSizeTextView.setVisibility(View.VISIBLE);
		mVersionTextView.setVisibility(View.VISIBLE);

		mOperateButton = (Button) this.findViewById(R.id.operation_button);
		mOperateButton.setOnClickListener(mOnClickListener);

		mRemoveButton = (Button) this.findViewById(R.id.remove_button);
		mRemoveButton.setOnClickListener(mOnClickListener);
	}

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A null tag means setButton has not run for this view yet, so the click is ignored.
			Integer type = (Integer) v.getTag();
			if (type == null) {
				return;
			}
			if (type.intValue() == UIConstants.CMD_INSTALL) {

				// Prefers the stored package record for this package name; if no record is found,
				// it falls back to installing straight from the downloaded file at mFilePath.
				PackageInfos packageInfo = PackageInfos.getPackageInfo(v
						.getContext().getContentResolver(),
						mData.mPackageName);
				if (packageInfo != null) {
					GlobalUtil.startAppInstall(v.getContext(), packageInfo);
				} else {
					GlobalUtil.startAppInstall(v.getContext(), new File(
							mData.mFilePath));
				}
			} else if (type.intValue() == UIConstants.CMD_LAUNCH) {
				GlobalUtil.launchApp(v.getContext(), mData.mPackageName,
						mData.mName);
			} else if (type.intValue() == UIConstants.CMD_DELETE) {
				// Kept for the confirm, as the row may be bound to another download meanwhile.
				final App data = mData;
				NormalDialog dialog = new NormalDialog(v.getContext());
				dialog.setTitle(R.string.dialog_delete_title);
				// The name shown is read from mData when the delete button is clicked; the file
				// and package sent on confirm come from the captured copy.
				dialog.setMessage(v
						.getContext()
						.getString(R.string.dialog_delete_message, mData.mName));
				dialog.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the file path and package name travel in the intent; the
								// actual deletion happens in whatever receiver is registered for
								// this action.
								Intent broadcast = new Intent(
										"liqu.intent.action.DELETE_FILE");
								broadcast.putExtra(
										"extra_file",
										data.mFilePath);
								broadcast.putExtra(
										"extra_package_name",
										data.mPackageName);
								LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcast);
							}
						});
				dialog.show();
			} else if (type.intValue() == UIConstants.CMD_DOENLOAD_REMOVEALL) {
				// Carries no extras, so the receiver decides which files count as "all".
				Intent broadcast = new Intent(
						"liqu.intent.action.DELETE_ALL_FILE");
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcast);
			}
		}
	};

	/**
	 * App 数据
	 */
	public void setData(int itemId, App item, Drawable defaultIcon,
			boolean isfirst, String download_header) {
		// itemId is not used here; item must be non-null.
		mData = item;
		// A cached drawable wins. Otherwise the default icon is shown at once, and a remote load
		// is started only if a URL exists.
		if (mData.mIconDrawable == null) {
			mIconImageView.setImageDrawable(defaultIcon);
			if (mData.mIconUrl != null) {

				ImageLoaderHelper.displaySingleImage(mData.mIconUrl,
						mIconImageView);
			}
		} else {
			mIconImageView.setImageDrawable(mData.mIconDrawable);
		}

		mTitleTextView.setText(mData.mName);
		mSizeTextView.setText(mData.mSizeText);
		// Without a package name the version line is hidden; otherwise it is formatted and made
		// visible again, because recycled rows may have been hidden earlier.
		if (StringUtil.isEmpty(mData.mPackageName)) {
			mVersionTextView.setVisibility(View.GONE);
		} else {
			mVersionTextView.setText(Helper.formatVersion(mData.mVersionName));
			mVersionTextView.setVisibility(View.VISIBLE);
		}

		setButton();
		// Only the first row shows the section header and the remove-all control; other rows hide
		// both so reused views don't keep them.
		if (isfirst) {
			ViewUtil.setViewVisibility(mHeaderTextView, View.VISIBLE);
			ViewUtil.setViewVisibility(mRemoveAllButton, View.VISIBLE);
			mHeaderTextView.setText(download_header);
		} else {
			ViewUtil.setViewVisibility(mHeaderTextView, View.GONE);
			ViewUtil.setViewVisibility(mRemoveAllButton, View.GONE);
		}
	}

	/** 设置按钮:安装/启动、删除、全部删除 */
	private void setButton() {
		// Launch is offered only when the package is installed with exactly the downloaded version
		// name. For example, with 2.0 downloaded and 1.0 installed, or with no version name, the
		// row offers install.
		if (ApkUtil.isAppInstalled(getContext(), mData.mPackageName)
				&& mData.mVersionName != null
				&& mData.mVersionName.equals(ApkUtil.getVersionName(
						getContext(), mData.mPackageName))) {
			mOperateButton.setText(R.string.btn_launch);
			mOperateButton.setTag(Integer.valueOf(UIConstants.CMD_LAUNCH));
			changeButtonStyleToLaunch(mOperateButton);
		} else {
			mOperateButton.setText(R.string.btn_install);
			mOperateButton.setTag(Integer.valueOf(UIConstants.CMD_INSTALL));
			changeButtonStyleToNormal(mOperateButton);
		}
		mRemoveButton.setText(R.string.btn_delete);
		mRemoveButton.setTag(Integer.valueOf(UIConstants.CMD_DELETE));

		// The remove-all tag is set on every row, but the control is only visible on the first
		// one.
		mRemoveAllButton.setTag(Integer.valueOf(UIConstants.CMD_DOENLOAD_REMOVEALL));
	}
}
