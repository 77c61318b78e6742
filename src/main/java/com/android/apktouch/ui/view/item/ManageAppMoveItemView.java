/*
 * Binds an installed app into a row whose single button offers moving it between phone storage and
 * SD card. setData fills the title, size and icon, caching the icon on the App. It then calls
 * setButton, which picks the button's label, style and tag from the item's mType using the TYPE
 * constants. A click only checks that a tag is set, then passes the package name to
 * GlobalUtil.startAppManagerActivity.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.liqu.market.model.App;
import android.liqu.market.util.ApkUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.android.apktouch.R;
import com.android.apktouch.ui.util.UIConstants;
import com.android.apktouch.util.GlobalUtil;

public class ManageAppMoveItemView extends BaseManageItemView {
	
	private App mItem;
	
	private Button mOperateButton;
	
	/**
	 * These are the mType values setButton compares against; TYPE_NOT_MOVE, or any other value,
	 * leaves the button with no tag.
	 */
	public static final int TYPE_INSTALL_IN_PHONE = 1;
	public static final int TYPE_INSTALL_IN_SDCARD = 2;
	public static final int TYPE_NOT_MOVE = 3;
	
	public ManageAppMoveItemView(Context context) {
		super(context);
		
		setupViews();
	}

	@Override
	protected void setupViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.manage_app_move_item, this);
		super.setupViews();
		
		mSizeTextView.setVisibility(View.VISIBLE);
		
		mOperateButton = (Button) findViewById(R.id.operation_button);
		mOperateButton.setOnClickListener(mOnClickListener);
	}
	
	public void setData(App item) {
		mItem = item;
		
		mTitleTextView.setText(mItem.mName);
		mSizeTextView.setText(mItem.mSizeText);
		
		// The icon is cached on the App, so rebinding the same item does not read the APK file
		// again; if none is found, the default icon is used.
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

	/**
	 * Any other type, such as TYPE_NOT_MOVE, clears the tag, so a click does nothing; the text and
	 * style stay as the layout or an earlier bind left them.
	 */
	private void setButton(App item) {
		if (item.mType == TYPE_INSTALL_IN_PHONE) {
			mOperateButton.setText(R.string.btn_manage_move_to_sd);
			mOperateButton.setTag(UIConstants.CMD_MOVE_TO_SDCARD);
			changeButtonStyleToNormal(mOperateButton);
		} else if (item.mType == TYPE_INSTALL_IN_SDCARD) {
			mOperateButton.setText(R.string.btn_manage_move_to_phone);
			mOperateButton.setTag(UIConstants.CMD_MOVE_TO_PHONE);
			changeButtonStyleToImport(mOperateButton);
		} else {
			mOperateButton.setTag(null);
		}
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only whether a tag is present matters; both move commands lead to the same call with
			// the package name.
			Integer flag = (Integer) v.getTag();
			if (flag == null) {
				return;
			}
			GlobalUtil.startAppManagerActivity(v.getContext(), mItem.mPackageName);
		}
	};
}
