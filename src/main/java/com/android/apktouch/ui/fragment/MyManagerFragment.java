/*
 * Builds the manager screen: entry rows for updates, downloads, APK management, uninstalling and
 * settings, a used-versus-available storage bar, and a night-mode switch. setupViews finds the
 * views, routes their clicks to this fragment's onClick, draws the storage bar and shows
 * Helper.updateNum. It also registers with MarketApplication for download count changes, which
 * arrive through onChange and setDownloadNum, and onDestroyView removes that registration.
 * Toggling night mode writes the setting, applies it through AppCompatDelegate and tells the
 * ThemeChange listener given by setThemeChangeListener.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.liqucn.util.ViewUtil;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.R;
import com.android.apktouch.Settings;
import com.android.apktouch.business.DownloadCountBusiness;
import com.android.apktouch.listener.ThemeChange;
import com.android.apktouch.ui.activity.DownloadActivity;
import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.activity.ManageApkActivity;
import com.android.apktouch.ui.activity.ManageAppUninstallActivity;
import com.android.apktouch.ui.activity.SettingActivity;
import com.android.apktouch.ui.activity.UpdateActivity;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.util.GlobalUtil;
import com.android.apktouch.util.Utils;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("InflateParams")
public class MyManagerFragment extends BaseFragment implements View.OnClickListener,
		DownloadCountBusiness.OnDownloadCountChangeListener {
	// 可更新应用数
	private TextView update_appnum;
	private TextView update_introduce;
	// 软件更新
	private RelativeLayout update_layout;
	// 下载
	private LinearLayout downoad;

	private TextView mDloadNumTextView;

	/**
	 * Last count given to setDownloadNum; it is stored even when the text view does not exist yet.
	 */
	public int mDownloadNum;
	// apk管理
	private LinearLayout apkmanager;
	// 应用程序卸载
	private LinearLayout uninstall;
	// 系统设置
	private LinearLayout setting;

	private TextView txt_memory;
	private TextView txt_memory_used;
	private TextView txt_memory_available;

	/**
	 * Last count given to setUpdateNum, starting from Helper.updateNum when the views are set up.
	 */
	public int mUpdateNum;

	private ThemeChange themeChange;
	private SwitchCompat mNightModeSwitch;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mymanager, null);
		setupViews(inflater, rootView);
		setupNightModeView(rootView);
		((MainActivity) getActivity()).setTitle("Manager");
		return rootView;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View rootView) {
		super.setupViews(inflater, rootView);
		update_layout = (RelativeLayout) rootView.findViewById(R.id.update_layout);
		update_appnum = (TextView) rootView.findViewById(R.id.update_appnum);
		update_introduce = (TextView) rootView.findViewById(R.id.update_introduce);
		downoad = (LinearLayout) rootView.findViewById(R.id.linear_manage_download);
		mDloadNumTextView = (TextView) rootView.findViewById(R.id.txt_manage_download_num);
		apkmanager = (LinearLayout) rootView.findViewById(R.id.linear_manage_apk);
		uninstall = (LinearLayout) rootView.findViewById(R.id.linear_manage_uninstall);
		setting = (LinearLayout) rootView.findViewById(R.id.linear_manage_setting);

		update_layout.setOnClickListener(this);
		downoad.setOnClickListener(this);
		apkmanager.setOnClickListener(this);
		uninstall.setOnClickListener(this);
		setting.setOnClickListener(this);
		txt_memory_used = (TextView) rootView.findViewById(R.id.textview_memory_used);
		txt_memory_available = (TextView) rootView.findViewById(R.id.textview_memory_available);
		txt_memory = (TextView) rootView.findViewById(R.id.textview_memory);

		// Storage figures are read once per view creation, so the bar does not change while this
		// view lives.
		setMemory(txt_memory_used, txt_memory_available);

		setUpdateNum(Helper.updateNum);
		((MarketApplication) getActivity().getApplication()).registerDownloadCountChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		// Paired with the register in setupViews, which each new view runs again.
		((MarketApplication) getActivity().getApplication()).unregisterDownloadCountChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// The title is set on each view creation and set again here whenever the fragment is shown
		// after being hidden. The host must be a MainActivity or the cast fails.
		if (!hidden) {
			((MainActivity) getActivity()).setTitle("Manager");
		}
		super.onHiddenChanged(hidden);
	}

	private void setupNightModeView(View rootView) {
		mNightModeSwitch = (SwitchCompat) rootView.findViewById(R.id.night_mode_switch);
		mNightModeSwitch.setChecked(getSettings().isNightMode());
		mNightModeSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The switch is set to the opposite of the stored setting before setNightMode
				// flips that setting, so the two end up agreeing. The row click below follows the
				// same steps, so tapping either one toggles the mode.
				if (getSettings().isNightMode()) {
					mNightModeSwitch.setChecked(false);
				} else {
					mNightModeSwitch.setChecked(true);
				}
				setNightMode();
			}
		});
		rootView.findViewById(R.id.night_mode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSettings().isNightMode()) {
					mNightModeSwitch.setChecked(false);
				} else {
					mNightModeSwitch.setChecked(true);
				}
				setNightMode();
			}
		});
	}

	private void setNightMode() {
		getSettings().setNightMode(!getSettings().isNightMode());
		AppCompatDelegate.setDefaultNightMode(getSettings().isNightMode() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
		themeChange.isChange(true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.update_layout:
			GlobalUtil.startActivity(getActivity(), UpdateActivity.class, true);
			break;
		// 下载管理
		case R.id.linear_manage_download:
			startActivity(new Intent(getActivity(), DownloadActivity.class));
			break;
		case R.id.linear_manage_apk:
			GlobalUtil.startActivity(getActivity(), ManageApkActivity.class, true);
			break;
		case R.id.linear_manage_uninstall:
			GlobalUtil.startActivity(getActivity(), ManageAppUninstallActivity.class, true);
			break;
		case R.id.linear_manage_setting:
			GlobalUtil.startActivity(getActivity(), SettingActivity.class, true);
			// Opening settings also clears the night-mode-changed flag kept by Settings, so that
			// flag starts false each time this entry is used.
			Settings.getInstance(getActivity()).setNightModeChanged(false);
			break;
		default:
			break;
		}
	}

	public void setUpdateNum(int num) {
		mUpdateNum = num;

		// A positive count switches the row to the highlighted background and title. A count of
		// zero or less leaves them as they are and only sets the number text. The null checks let
		// this run before setupViews has found the views.
		if (mUpdateNum > 0) {
			if (update_layout != null && update_introduce != null) {
				// 有新版本更新
				update_layout.setBackground(getResources().getDrawable(R.drawable.circular_layout));
				update_introduce.setText("App Updates");
			}
		}
		if (update_appnum != null) {
			update_appnum.setText(num +"");
		}

	}

	public void setDownloadNum(int num) {
		this.mDownloadNum = num;
		if (mDloadNumTextView != null) {
			// Counts from 1 to 9 get a space on each side, so 5 shows as " 5 ", and 10 and up show
			// as is. Zero or less hides the badge.
			if (this.mDownloadNum > 0 && this.mDownloadNum < 10) {
				mDloadNumTextView.setText(" " + num + " ");
				ViewUtil.setViewVisibility(mDloadNumTextView, View.VISIBLE);
			} else if (this.mDownloadNum >= 10) {
				mDloadNumTextView.setText(num + "");
				ViewUtil.setViewVisibility(mDloadNumTextView, View.VISIBLE);
			} else {
				ViewUtil.setViewVisibility(mDloadNumTextView, View.GONE);
			}
		}

	}

	@Override
	public void onChange(int count) {
		setDownloadNum(count);
	}

	private void setMemory(TextView textView_used, TextView textView_available) {
		long all = Utils.getInstance(getActivity()).getMemoryAll();

		long available = Utils.getInstance(getActivity()).getMemoryAvailable();

		// Each bar takes a share of the row by layout weight. For example, with 4 GB in total and
		// 1 GB available, the used view gets weight 0.75 and the available view 0.25.
		double percent_used = (all - available) / (double) all;
		double percent_available = available / (double) all;

		android.widget.LinearLayout.LayoutParams usedParams = new android.widget.LinearLayout.LayoutParams(
				10, ViewGroup.LayoutParams.WRAP_CONTENT, (float) percent_used);
		textView_used.setLayoutParams(usedParams);
		textView_used.setGravity(Gravity.CENTER);

		android.widget.LinearLayout.LayoutParams availableParams = new android.widget.LinearLayout.LayoutParams(
				10, ViewGroup.LayoutParams.WRAP_CONTENT, (float) percent_available);
		textView_available.setLayoutParams(availableParams);
		textView_available.setGravity(Gravity.CENTER);

		// Both amounts go through Formatter.formatFileSize, which picks the unit from the byte
		// count and formats it for the device locale.
		txt_memory.setText("已用" + Formatter.formatFileSize(getActivity(), all - available) + "  可用"
				+ Formatter.formatFileSize(getActivity(), available));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are reported to the analytics agent in onResume and onPause under the
		// class's simple name, so each visible period counts as one page view.
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}

	/**
	 * Must be called before the night-mode switch is used, because setNightMode calls
	 * isChange(true) on this listener without a null check.
	 */
	public void setThemeChangeListener(ThemeChange themeChange) {
		this.themeChange = themeChange;
	}
}
