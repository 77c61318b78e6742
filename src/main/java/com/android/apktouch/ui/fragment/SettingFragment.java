package com.android.apktouch.ui.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.apktouch.R;
import com.android.apktouch.Settings;
import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.ui.dialog.SingleChoiceDialog;
import com.android.apktouch.ui.popup.SharePop;
import com.android.apktouch.util.GlobalUtil;
import com.stericson.RootTools.RootTools;

/**
 * The settings screen. Every switch and choice is stored at once through Settings.
 */
public class SettingFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private View mRootView;

    private SwitchCompat mDownloadInWifi;
    private SwitchCompat mDownloadCompletePlaySound;
    private SwitchCompat mDownloadCompleteStartInstall;
    private SwitchCompat mInstallCompleteDeleteApk;
    private SwitchCompat mAutoUpdate;
    private SwitchCompat mAutoInstall;
    private SwitchCompat mRootAutoInstall;
    private SwitchCompat mShowImage;
    private SwitchCompat mNotificationVersionUpdate;

    private TextView mDownloadPathValue;
    private TextView mDownloadConcurrentValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_setting, null);
        setupViews(inflater, mRootView);
        return mRootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        Settings settings = getSettings();

        mDownloadInWifi = setupSwitch(rootView, R.id.setting_download_in_wifi, settings.isDownloadInWifi());
        mDownloadCompletePlaySound = setupSwitch(rootView, R.id.setting_download_complete_play_sound,
                settings.isDownloadCompletePlaySound());
        mDownloadCompleteStartInstall = setupSwitch(rootView, R.id.setting_download_complete_start_install,
                settings.isDownloadCompleteStartInstall());
        mInstallCompleteDeleteApk = setupSwitch(rootView, R.id.setting_install_complete_delete_apk,
                settings.isInstallCompleteDeleteApk());
        mAutoUpdate = setupSwitch(rootView, R.id.setting_auto_update, settings.isAutoUpdate());
        mAutoInstall = setupSwitch(rootView, R.id.setting_auto_install, settings.isAutoInstall());
        mRootAutoInstall = setupSwitch(rootView, R.id.setting_root_auto_install,
                settings.isRootAutoInstallUninstall());
        mShowImage = setupSwitch(rootView, R.id.setting_show_image, settings.isShowImage());
        mNotificationVersionUpdate = setupSwitch(rootView, R.id.setting_notification_version_update,
                settings.isNotificationVersionUpdate());

        mDownloadPathValue = (TextView) rootView.findViewById(R.id.setting_download_path_value);
        mDownloadConcurrentValue = (TextView) rootView.findViewById(R.id.setting_download_concurrent_value);
        showDownloadPath();
        showDownloadConcurrentNum();

        rootView.findViewById(R.id.setting_download_path).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDownloadPath();
            }
        });
        rootView.findViewById(R.id.setting_download_concurrent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDownloadConcurrentNum();
            }
        });
        rootView.findViewById(R.id.setting_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePop pop = new SharePop(getActivity());
                pop.setAttribute();
                pop.initView();
                pop.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
            }
        });
    }

    private SwitchCompat setupSwitch(View rootView, int id, boolean checked) {
        SwitchCompat view = (SwitchCompat) rootView.findViewById(id);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Settings settings = getSettings();
        if (button == mDownloadInWifi) {
            settings.setDownloadInWifi(isChecked);
        } else if (button == mDownloadCompletePlaySound) {
            settings.setDownloadCompletePlaySound(isChecked);
        } else if (button == mDownloadCompleteStartInstall) {
            settings.setDownloadCompleteStartInstall(isChecked);
        } else if (button == mInstallCompleteDeleteApk) {
            settings.setInstallCompleteDeleteApk(isChecked);
        } else if (button == mAutoUpdate) {
            settings.setAutoUpdate(isChecked);
        } else if (button == mAutoInstall) {
            settings.setAutoInstall(isChecked);
        } else if (button == mRootAutoInstall) {
            if (isChecked) {
                checkRootAndEnable();
            } else {
                settings.setRootAutoInstallUninstall(false);
            }
        } else if (button == mShowImage) {
            settings.setShowImage(isChecked);
        } else if (button == mNotificationVersionUpdate) {
            settings.setNotificationVersionUpdate(isChecked);
        }
    }

    /**
     * Root install is stored on only when root access is granted; otherwise the switch goes back
     * off with a notice.
     */
    private void checkRootAndEnable() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return RootTools.isRootAvailable() && RootTools.isAccessGiven();
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean granted) {
                if (!isAdded()) {
                    return;
                }
                getSettings().setRootAutoInstallUninstall(granted);
                if (!granted) {
                    mRootAutoInstall.setOnCheckedChangeListener(null);
                    mRootAutoInstall.setChecked(false);
                    mRootAutoInstall.setOnCheckedChangeListener(SettingFragment.this);
                    GlobalUtil.shortToast(getActivity(), R.string.setting_toast_no_root);
                }
            }
        }.execute();
    }

    private void showDownloadPath() {
        String[] items = getResources().getStringArray(R.array.setting_download_path);
        mDownloadPathValue.setText(items[getDownloadPathIndex()]);
    }

    /**
     * 0 for the SD card, 1 for the phone, in the order of R.array.setting_download_path.
     */
    private int getDownloadPathIndex() {
        return Settings.VALUE_DOWNLOAD_PATH_PHONE.equals(getSettings().getDownloadPath()) ? 1 : 0;
    }

    private void chooseDownloadPath() {
        final SingleChoiceDialog dialog = new SingleChoiceDialog(getActivity());
        dialog.setTitle(R.string.setting_download_path);
        dialog.setShowRadioButton(true);
        dialog.setItems(R.array.setting_download_path, getDownloadPathIndex(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        getSettings().setDownloadPath(which == 1 ? Settings.VALUE_DOWNLOAD_PATH_PHONE
                                : Settings.VALUE_DOWNLOAD_PATH_SDCARD);
                        showDownloadPath();
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    private void showDownloadConcurrentNum() {
        mDownloadConcurrentValue.setText(String.valueOf(getSettings().getDownloadConcurrentNum()));
    }

    /**
     * The choices of R.array.setting_download_concurrent_num are 1, 2, 3... in order.
     */
    private void chooseDownloadConcurrentNum() {
        final SingleChoiceDialog dialog = new SingleChoiceDialog(getActivity());
        dialog.setTitle(R.string.setting_download_concurrent);
        dialog.setShowRadioButton(true);
        dialog.setItems(R.array.setting_download_concurrent_num,
                getSettings().getDownloadConcurrentNum() - 1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        getSettings().setDownloadConcurrentNum(which + 1);
                        DownloadManager.getInstance(getActivity()).setConcurrentNum(which + 1);
                        showDownloadConcurrentNum();
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }
}
