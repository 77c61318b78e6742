/*
 * Binds one App to a row of an update list: the installed version against the offered one, a
 * category label, the release notes in collapsed or expanded form, and controls to ignore,
 * un-ignore or auto-update the package. The constructor loads the installed-package records and
 * the auto-update list once. setData then reads them, and it also reads and writes two static maps
 * on NewUpdateFragment: one caches category labels by app name, the other remembers which rows are
 * expanded, so that state outlives view recycling. Ignore actions go out as local broadcasts, and
 * download starts are passed to the listener given by setDownLoad.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.util.ApkUtil;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.DateUtil;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.R;
import com.android.apktouch.Settings;
import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.listener.AppDownLoadListener;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.service.AutoUpdateService;
import com.android.apktouch.ui.adapter.AppInfoProvider;
import com.android.apktouch.ui.fragment.NewUpdateFragment;

import java.util.List;

public class UpdateItemView extends BaseAppItemView {

	protected TextView mVersionTextView;
	private TextView mUpdateVersionTextView;
	private TextView mUpdateTimeTextView;
	private TextView mUpdateClassTextView;
	private TextView mUpdateIntroTextView;
	private TextView mUpdateIgnoreTextView;
	private TextView mUpdateCancleIgnoreTextView;
	private TextView mUpdateAutoTextView;
	private ImageView expand;
	private RelativeLayout expandintro;
	public App mItem;
	/**
	 * Counts characters of the rendered release notes, not words; getDetailCollapseText cuts the
	 * notes at this length.
	 */
	private int mDescMaxWords = 37;
	/**
	 * Loaded once per view in the constructor; setData replaces an entry in place when an app is
	 * marked as updated.
	 */
	public PackageInfos[] mPackageInfosArray;
	private PackageInfos mPackageInfos;
	private AppDownLoadListener startDownLoadListener;
	private DatabaseHelper helper;
	/**
	 * Used only to draw the first auto-update icon in setData. It is reloaded after each toggle on
	 * this view, but the toggle itself asks the database directly.
	 */
	private List<IgnoreUpdate> autoPackages;
	private AppInfoProvider appInfoProvider;
	/**
	 * True while the notes are collapsed; the expand click listener flips it.
	 */
	private boolean noexpand = true;
	/**
	 * This row's index, set by setDownLoad. It is the index that startDownLoad reports.
	 */
	private int position;

	/**
	 * Until this is called, startDownLoad has no listener and drops every event.
	 */
	public void setDownLoad(AppDownLoadListener startDownLoadListener, int index) {
		this.startDownLoadListener = startDownLoadListener;
		position = index;
	}

	public UpdateItemView(Context context, BaseAdapter<IItem> adapter) {
		super(context, adapter);
		// The views are looked up before the data fields are loaded, and the package records and
		// auto-update list are read once per view.
		initAppItemView();
		mPackageInfosArray = PackageInfos.getPackageInfos(
				getContext().getContentResolver(), null, null);
		helper = new DatabaseHelper(getContext());
		autoPackages = helper.getAllAutoUpdate();
		appInfoProvider = new AppInfoProvider(getContext());
	}

	private void initAppItemView() {
		setupViews(R.layout.update_item);
		mVersionTextView = (TextView) findViewById(R.id.version);
		mUpdateVersionTextView = (TextView) findViewById(R.id.update_version);
		mUpdateTimeTextView = (TextView) findViewById(R.id.update_time);
		mUpdateClassTextView = (TextView) findViewById(R.id.update_class);
		mUpdateIntroTextView = (TextView) findViewById(R.id.update_intro);
		mUpdateIgnoreTextView = (TextView) findViewById(R.id.update_ignore);
		mUpdateCancleIgnoreTextView = (TextView) findViewById(R.id.update_cancle_ignore);
		mUpdateAutoTextView = (TextView) findViewById(R.id.update_auto);
		expand = (ImageView) findViewById(R.id.update_expand_down);
		expandintro = (RelativeLayout) findViewById(R.id.update_expand);
		// Only the ignore listener is fixed here, because it reads mItem. The auto-update and
		// expand listeners are created on each setData because they capture the bound app.
		mUpdateIgnoreTextView.setOnClickListener(mOnIgnoreClickListener);
	}

	/**
	 * The position parameter shadows the field, so the expand check and the click handler
	 * use this row's own index.
	 */
	public void setData(final App app, final int position, Drawable icon,
			ImageCache.OnIconLoadCompleteListener listener, final boolean isIgnore) {
		mItem = app;
		setIcon(app.mIconUrl, mIconImageView, icon, listener);
		mTitleTextView.setText(app.mName);
		mVersionTextView.setText(ApkUtil.getVersionName(getContext(),
				mItem.mPackageName));
		mUpdateVersionTextView.setText(" -> " + app.mVersionName);
		// mDate is multiplied by 1000L so the formatter gets milliseconds, and the long literal
		// keeps the product in long arithmetic.
		mUpdateTimeTextView.setText("Update time：" + DateUtil.format(app.mDate * 1000L, "yyyy-MM-dd"));
		// The label is chosen in this order: a cached entry for the app name, then system app,
		// then recently used (possibly with major update), then major update, then empty. Each
		// computed label is written back, so later binds of the same name take the first branch.
		if (NewUpdateFragment.appclass != null
				&& NewUpdateFragment.appclass.get(app.mName) != null) {
			mUpdateClassTextView.setText(NewUpdateFragment.appclass
					.get(app.mName));
		} else if (app.mPackageName != null) {
			if (ApkUtil.isSystemApp(getContext(), app.mPackageName)) {
				mUpdateClassTextView.setText("System applications");
				if (NewUpdateFragment.appclass != null)
					NewUpdateFragment.appclass.put(app.mName, "System applications");
			} else if (appInfoProvider.isLatest(getContext(), app.mPackageName)) {
				mUpdateClassTextView.setText("Recently used frequently");
				if (NewUpdateFragment.appclass != null)
					NewUpdateFragment.appclass.put(app.mName,
							"Recently used frequently");
				// Major update means the first dot-separated part of the version differs, as
				// reduced by majorVersion.
				if (!majorVersion(app.mVersionName).equals(
						majorVersion(ApkUtil.getVersionName(getContext(),
								app.mPackageName)))) {
					mUpdateClassTextView
							.setText("Recently used frequently    Major update");
					if (NewUpdateFragment.appclass != null)
						NewUpdateFragment.appclass
								.put(app.mName,
										"Recently used frequently    Major update");
				}
			} else {
				if (!majorVersion(app.mVersionName).equals(
						majorVersion(ApkUtil.getVersionName(getContext(),
								app.mPackageName)))) {
					mUpdateClassTextView.setText("Major update");
					if (NewUpdateFragment.appclass != null)
						NewUpdateFragment.appclass.put(app.mName, "Major update");
				} else {
					mUpdateClassTextView.setText("");
					if (NewUpdateFragment.appclass != null)
						NewUpdateFragment.appclass.put(app.mName, "");
				}
			}
		}
		mUpdateIgnoreTextView.setText("Ignore the update");
		mUpdateCancleIgnoreTextView.setText("Cancel ignored");
		mUpdateAutoTextView.setText("Automatic update");
		boolean containUpdate = false;
		// Null entries are skipped, and the first package-name match ends the search.
		for (IgnoreUpdate update : autoPackages) {
			if (update != null&&update.mPackageName.equals(app.mPackageName)) {
				containUpdate = true;
				break;
			}
		}
		if(containUpdate){
			//为真
			Drawable autoSelect = getContext().getResources()
					.getDrawable(R.drawable.auto_select);
			// setCompoundDrawables draws with the bounds already set on the drawable, so each icon
			// is given a 32 by 32 box first.
			autoSelect.setBounds(0, 0, 32, 32);
			mUpdateAutoTextView.setCompoundDrawables(autoSelect, null, null, null);
		}else{
			Drawable autoUnselect = getContext().getResources()
					.getDrawable(R.drawable.auto_unselect);
			autoUnselect.setBounds(0, 0, 32, 32);
			mUpdateAutoTextView.setCompoundDrawables(autoUnselect, null, null, null);
		}
		mUpdateCancleIgnoreTextView
				.setOnClickListener(mOnCancleIgnoreClickListener);
		mUpdateAutoTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current state comes from the database at click time, not from autoPackages.
				if(helper.isAutoUpdate(app.mPackageName)){
					//移除
					helper.removeFromAutoUpdate(app.mPackageName);
					Drawable autoUnselect = getContext().getResources()
							.getDrawable(R.drawable.auto_unselect);
					autoUnselect.setBounds(0, 0, 32, 32);
					mUpdateAutoTextView.setCompoundDrawables(autoUnselect, null, null, null);
					// Once the last package is removed, the service is stopped and the global
					// auto-update setting is turned off. Adding any package starts the service and
					// turns the setting on again.
					if(helper.getAllAutoUpdate() == null || helper.getAllAutoUpdate().size() == 0){
						Intent autoIntent = new Intent(getContext(),AutoUpdateService.class);
						getContext().stopService(autoIntent);
						Settings.getInstance(getContext()).setAutoUpdate( false );
					}
				}else{
					//添加
					helper.addToAutoUpdate(app.mPackageName, app.mVersionCode);
					Drawable autoSelect = getContext().getResources()
							.getDrawable(R.drawable.auto_select);
					autoSelect.setBounds(0, 0, 32, 32);
					mUpdateAutoTextView.setCompoundDrawables(autoSelect, null, null, null);
					Intent autoIntent = new Intent(getContext(),AutoUpdateService.class);
					getContext().startService(autoIntent);
					Settings.getInstance(getContext()).setAutoUpdate( true );
				}
				autoPackages = helper.getAllAutoUpdate();
			}
		});
		// A row opens only when the index stored for this app name equals this row's position, so
		// an entry stored for another position leaves it collapsed.
		if (NewUpdateFragment.positions != null
				&& NewUpdateFragment.positions.size() > 0
				&& NewUpdateFragment.positions.get(app.mName) != null
				&& position == NewUpdateFragment.positions.get(app.mName)) {
			expand.setImageResource(R.drawable.up);
			// An ignored app that is expanded offers only the cancel action.
			if (isIgnore) {
				mUpdateAutoTextView.setVisibility(View.GONE);
				mUpdateIgnoreTextView.setVisibility(View.GONE);
				mUpdateCancleIgnoreTextView.setVisibility(View.VISIBLE);
			} else {
				mUpdateAutoTextView.setVisibility(View.VISIBLE);
				mUpdateIgnoreTextView.setVisibility(View.VISIBLE);
				mUpdateCancleIgnoreTextView.setVisibility(View.GONE);
			}
			mUpdateIntroTextView.setText("What's new："
					+ Html.fromHtml(app.mUpdateFeature).toString().trim());
			noexpand = false;
		} else {
			expand.setImageResource(R.drawable.down);
			mUpdateAutoTextView.setVisibility(View.GONE);
			mUpdateIgnoreTextView.setVisibility(View.GONE);
			mUpdateCancleIgnoreTextView.setVisibility(View.GONE);
			mUpdateIntroTextView.setText("What's new："
					+ getDetailCollapseText(app.mUpdateFeature));
			mUpdateIntroTextView.setSingleLine(true);
			mUpdateIntroTextView.setEllipsize(TextUtils.TruncateAt.END);
			noexpand = true;
		}
		mSizeTextView.setText(app.mSizeText);
		// setFlags replaces every paint flag, so only anti-aliasing stays and any other flag, such
		// as strike-through, is dropped.
		mSizeTextView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); // 去除短横线
		mSizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mPatchSizeTextView.setText(null);
		// This runs after the expand branch, so an ignored row hides the ignore and auto-update
		// controls even when expanded.
		if (isIgnore) {
			mUpdateIgnoreTextView.setClickable(false);
			mUpdateIgnoreTextView.setVisibility(View.GONE);
			mUpdateAutoTextView.setVisibility(View.GONE);
		} else {
			mUpdateIgnoreTextView.setClickable(true);
		}
		// Version code of the installed package, passed to setButton and setSizeView below.
		int local = ApkUtil.getVersionCode(getContext(), mItem.mPackageName);
		// A flagged app gets a fresh record from the provider, which replaces its entry in the
		// cached array. Clearing isUpdate makes the next bind use the cache.
		if (mItem.isUpdate) {
			mPackageInfos = PackageInfos.getPackageInfo(getContext()
					.getContentResolver(), app.mPackageName);
			for (int i = 0; mPackageInfosArray != null
					&& i < mPackageInfosArray.length; i++) {
				if (app.mPackageName.equals(mPackageInfosArray[i]
						.getPackageName())) {
					mPackageInfosArray[i] = mPackageInfos;
					mItem.isUpdate = false;
					break;
				}
			}
		} else {
			// Each mismatch resets mPackageInfos to null and a match stops the loop, so it ends as
			// the matching entry or null. With a null or empty array the loop never runs and
			// mPackageInfos keeps its previous value.
			for (int i = 0; mPackageInfosArray != null
					&& i < mPackageInfosArray.length; i++) {
				if (app.mPackageName.equals(mPackageInfosArray[i]
						.getPackageName())) {
					mPackageInfos = mPackageInfosArray[i];
					break;
				} else {
					mPackageInfos = null;
				}
			}
		}
		// By this point mPackageInfos belongs to this app, so getPackageInfos answers for this
		// row.
		mButtonBusiness.setCheckSignature(true);
		setButton(local, mItem);
		setSizeView(local, app.mSizeText);
		expandintro.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (noexpand) {
					expand.setImageResource(R.drawable.up);
					if (!isIgnore) {
						mUpdateAutoTextView.setVisibility(View.VISIBLE);
						mUpdateIgnoreTextView.setVisibility(View.VISIBLE);
					} else {
						mUpdateCancleIgnoreTextView.setVisibility(View.VISIBLE);
					}
					mUpdateIntroTextView.setText("What's new："
							+ Html.fromHtml(app.mUpdateFeature).toString()
									.trim());
					mUpdateIntroTextView.setSingleLine(false);
					noexpand = false;
					// Recording the name and position lets the next setData restore the expanded
					// state, and collapsing removes the entry.
					NewUpdateFragment.positions.put(app.mName, position);
				} else {
					expand.setImageResource(R.drawable.down);
					mUpdateAutoTextView.setVisibility(View.GONE);
					mUpdateIgnoreTextView.setVisibility(View.GONE);
					mUpdateCancleIgnoreTextView.setVisibility(View.GONE);
					mUpdateIntroTextView.setText("What's new："
							+ getDetailCollapseText(app.mUpdateFeature));
					mUpdateIntroTextView.setSingleLine(true);
					mUpdateIntroTextView.setEllipsize(TextUtils.TruncateAt.END);
					noexpand = true;
					NewUpdateFragment.positions.remove(app.mName);
				}
			}
		});
	}

	/**
	 * Reads mItem, the app from the most recent setData, rather than a captured app.
	 */
	private OnClickListener mOnIgnoreClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(
					"liqu.intent.action.UPDATE_IGNORE_ADD");
			intent.putExtra("extra_package_name", mItem.mPackageName);
			intent.putExtra("extra_version_code", mItem.mVersionCode);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			// With the name removed, the row opens collapsed on its next bind.
			NewUpdateFragment.positions.remove(mItem.mName);
		}
	};

	private OnClickListener mOnCancleIgnoreClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(
					"liqu.intent.action.UPDATE_IGNORE_REMOVE");
			intent.putExtra("extra_package_name", mItem.mPackageName);
			intent.putExtra("extra_version_code", mItem.mVersionCode);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		}
	};

	private CharSequence getDetailCollapseText(String sourceText) {
		Spanned spanned = Html.fromHtml(sourceText);
		// Notes that render to 50 characters give the first 37 plus "...", 40 characters in all;
		// 37 or fewer are returned unchanged.
		if (spanned.length() > mDescMaxWords) {
			return new SpannableStringBuilder()
					.append(spanned, 0, mDescMaxWords).append("...");
		} else {
			return spanned;
		}
	}

	@Override
	protected PackageInfos getPackageInfos() {
		// The record chosen during the last setData, or null when no installed entry matched.
		return mPackageInfos;
	}

	@Override
	public void startDownLoad(boolean isStart, int position, IItem item) {
		App info = (App) item;
		// Only a start is forwarded, and it carries this row's index rather than the position
		// argument.
		if (isStart == true) {
			if (startDownLoadListener != null) {
				startDownLoadListener.startDownLoad(true, this.position, item);
				Log.e("progress", "misStart = 222222   " + isStart + "   "
						+ info.mName);
			}

		}
	}

	/**
	 * Returns the first dot-separated part, dropping its first character when that part is longer
	 * than one and starts with no digit. "v2.1" gives "2", "3.0" gives "3" and "10.2" gives "10".
	 * A string with no dot is treated as one part.
	 */
	private String majorVersion(String versionName) {
		String realName = "";
		// The dot is escaped because split takes a regular expression, and an unescaped dot would
		// match every character.
		String[] detailsVersion = versionName.split("\\.");
		if (detailsVersion[0].length() > 1 && !Character.isDigit(detailsVersion[0].charAt(0))) {
			realName = detailsVersion[0].substring(1,
					detailsVersion[0].length());
		} else {
			realName = detailsVersion[0];
		}
		return realName;
	}
}
