/*
 * Static helpers shared across the app, grouped by job. Some start activities with explicit
 * intents, flags or extras. Some show toasts and dialogs, swallowing failures where the platform
 * call may throw. Some query system services for running services, the top task, the launcher, the
 * clipboard and the display width. Others hand install and uninstall requests to LiquReceiver
 * through explicit broadcasts. Two lookups, the device identifier and the phone number, keep their
 * result in a static field after the first call that finds a non-empty value. The phone number is
 * also stored in shared preferences.
 */
package com.android.apktouch.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.liqucn.util.DeviceUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.PreferenceManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.android.apktouch.R;
import com.android.apktouch.manager.MyActivityManager;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.receiver.LiquReceiver;
import com.android.apktouch.ui.activity.DataPackageUnzipActivity;
import com.android.apktouch.ui.dialog.LoadingDialogFragment;

import java.io.File;
import java.util.List;

/**
 * 全局功能工具类
 *
 */
@SuppressLint("InflateParams")
public final class GlobalUtil {
	/**
	 * Private so the class is used only through its static methods.
	 */
	private GlobalUtil() { }

    public static void startActivity(Context curContext, Class<?> newClass) {
        Intent intent = new Intent();
        intent.setClass(curContext, newClass);
        curContext.startActivity(intent);
    }

    public static void startActivity(Context curContext, Class<?> newClass, boolean showGoHome) {
        Intent intent = new Intent();
        intent.setClass(curContext, newClass);
        // Stores the flag under the key "extra_show_go_home" for the started activity to read.
        intent.putExtra("extra_show_go_home", showGoHome);
        curContext.startActivity(intent);
    }

    public static void startActivity(Context curContext, Class<?> newClass, int nIntentFlags) {
		Intent intent = new Intent();
		intent.setClass(curContext, newClass);
		intent.addFlags(nIntentFlags);
		curContext.startActivity(intent);
	}

	public static void startActivity(Context curContext, Class<?> newClass, Bundle data) {
		Intent intent = new Intent();
		intent.setClass(curContext, newClass);
		intent.putExtras(data);
		curContext.startActivity(intent);
	}

	/**
	 * The transition override is applied right after startActivity, which is when Android takes it
	 * into account for the launch just made.
	 */
	public static void startActivity(Activity curActivity, Class<?> newClass, int enterAnim, int exitAnim) {
		Intent intent = new Intent();
		intent.setClass(curActivity, newClass);
		curActivity.startActivity(intent);
		curActivity.overridePendingTransition(enterAnim, exitAnim);
	}

	public static void shortToast(Context context, int resId) {
		toast(context, context.getString(resId), null, Toast.LENGTH_SHORT);
	}

	public static void shortToast(Context context, int resId, Drawable drawable) {
		toast(context, context.getString(resId), drawable, Toast.LENGTH_SHORT);
	}
	
	public static void shortToast(Context context, CharSequence text, Drawable drawable) {
		toast(context, text, drawable, Toast.LENGTH_SHORT);
	}
	
	public static void shortToast(Context context, CharSequence text) {
		toast(context, text, null, Toast.LENGTH_SHORT);
	}

	public static void longToast(Context context, int resId) {
		toast(context, context.getString(resId), null, Toast.LENGTH_LONG);
	}
	
	public static void longToast(Context context, int resId, Drawable drawable) {
		toast(context, context.getString(resId), drawable, Toast.LENGTH_LONG);
	}
	
	public static void longToast(Context context, CharSequence text) {
		toast(context, text, null, Toast.LENGTH_LONG);
	}

	/**
	 * 显示Toast
	 * 
	 * @param context
	 * @param text
	 * @param icon
	 * @param duration
	 */
	public static void toast(Context context, CharSequence text, Drawable icon, int duration) {
		// The call builds and shows a plain system toast with only the text and duration.
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * 安全显示一个dialog
	 * @param activity
	 * @param id
	 */
	public static void safeShowDialog(final Activity activity, final int id) {
		// Any Throwable from showDialog is caught and dropped without logging. The caller gets no
		// sign of whether the dialog appeared.
		try {
            activity.showDialog(id);
		} catch (Throwable t) {
		}
	}

	/**
	 * 安全取消一个Dialog
	 * 
	 * @param activity
	 * @param id
	 */
	public static void safeDismissDialog(final Activity activity, final int id) {
		// Dismissing an id that was never shown can throw. Here it is caught and ignored, so this
		// call is harmless in that case.
		try {
		    activity.dismissDialog(id);
		} catch (Throwable t) {
		}
	}

    public static void startApkInstallActivity(Context context, File apkfile) {
		// The installer is started from the activity that MyActivityManager reports as current,
		// not from the passed context. When there is no current activity, the call silently does
		// nothing.
		Activity activity = MyActivityManager.getInstance().getCurrentActivity(); 
		if (activity !=null) {
            FileUtils.install(activity, apkfile);
		}
	}

	public static void startUninstallActivity(Context context, String packageName) {
        // Builds a package URI with the "package" scheme and the package name. ACTION_DELETE uses
        // it to ask the system to uninstall that package.
        Uri packageURI = Uri.fromParts("package", packageName, null);
        Intent uninstallIntent =
                new Intent(Intent.ACTION_DELETE, packageURI);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. A missing
        // uninstaller activity is logged, not thrown.
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(uninstallIntent);
        } catch (ActivityNotFoundException e) {
            LQLog.logW(e.getMessage(), e);
        }
	}

	/**
	 * 启动应用的启动入口Activity
	 * 
	 * @param pkg
	 */
	public static void launchApp(Context context, String pkg, String appName) {
		// The error toast is shown both when no launch intent can be found and when startActivity
		// throws. appName fills the toast's format argument.
		boolean launchSucess = false;
		final PackageManager pm = context.getPackageManager();
		final Intent intent = getLaunchIntent(pm, pkg);
		if (intent != null) {
			try {
				context.startActivity(intent);
				launchSucess = true;
			} catch (Exception e) {
				LQLog.logW("package " + pkg + " launch error.");
			}
		}
		if(!launchSucess) {
			shortToast(context, context.getString(R.string.toast_app_launch_error, appName));
		}
	}
	
	/**
	 * 获取应用的启动Intent
	 * 
	 * @param pm
	 * @param pkg
	 * @return
	 */
	private static Intent getLaunchIntent(final PackageManager pm,
			final String pkg) {
		try {
			Intent intent = pm.getLaunchIntentForPackage(pkg);
			if (intent != null) {
				// cloneFilter keeps only the intent's filter fields, such as action, data, type,
				// component and categories, and drops any extras. The launch flags are then added
				// so an existing task is brought forward and reset if needed.
				intent = intent.cloneFilter();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				return intent;
			} else {
                // Fallback when the package has no launcher entry: the package must declare
                // exactly one activity, and a MAIN intent is built for it. With none or with two
                // or more activities, the method returns null. An unknown package makes
                // getPackageInfo throw, which is logged and also gives null.
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
				if (pi != null && pi.activities != null
						&& pi.activities.length == 1) {
					intent = new Intent(Intent.ACTION_MAIN);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.setClassName(pi.packageName, pi.activities[0].name);
					return intent;
				}
			}
		} catch (Exception e) {
			LQLog.logE(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 判断外部存储是否已挂载
	 * 
	 * @return
	 */
	public static boolean isExternalMediaMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as available. A read-only mount, removed media or any other
		// state returns false and writes a debug log.
		if(!state.equals(Environment.MEDIA_MOUNTED)) {
			LQLog.logD("no external storage");
			return false;
		}
		return true;
	}

	/**
	 * 根据服务名称判断服务是否在运行
	 * 
	 * @param fullServiceName
	 * @return
	 */
	public static boolean isServiceRunning(Context context, String fullServiceName) {
		try {
            ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Checks no more than 100 running services and matches the full class name exactly, so
			// a short name such as "MyService" never matches. Any exception from the service query
			// is treated as not running.
			List<ActivityManager.RunningServiceInfo> runningService = myManager
					.getRunningServices(100);
			if (runningService != null) {
				int size = runningService.size();
				for (int i = 0; i < size; i++) {
					if (runningService.get(i).service.getClassName()
							.equals(fullServiceName)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * 开启Manifest里面的Receiver
	 * 
	 * @param context
	 * @param clazz
	 */
	public static void enableReceiver(Context context, String clazz) {
		PackageManager pm = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, clazz);
		int state = pm.getComponentEnabledSetting(componentName);
		// Acts only when the receiver was explicitly disabled. A component still in its default
		// state is left untouched. DONT_KILL_APP keeps the app's process alive when the setting
		// changes.
		if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
			pm.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		}
	}

	public static void hideKeyboard(final Activity activity) {
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Returns quietly when the input service is missing or no view has focus, because there is
		// no window token to hide the keyboard from.
		if (imm == null) {
			return;
		}
		final View focus = activity.getCurrentFocus();
		if (focus == null) {
			return;
		}
		imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

    private static String sUniquelyCode;
    public static String getUUID(Context context) {
        // The cache is refilled whenever it is empty, so a null or empty device ID followed by an
        // empty Wi-Fi MAC is looked up again on the next call. A non-empty value is kept for the
        // life of the process.
        if (TextUtils.isEmpty(sUniquelyCode)) {
            sUniquelyCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (TextUtils.isEmpty(sUniquelyCode)) {
                sUniquelyCode = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            }
        }
        return sUniquelyCode;
    }

    private static String sPhoneNumber;
    public static String getPhoneNumber(Context context) {
        // Lookup order is the static field, then the "PHONE_NUMBER" preference, then DeviceUtil,
        // whose result is saved back to preferences. If DeviceUtil returns null, the field stays
        // null and the next call repeats the whole lookup.
        if (sPhoneNumber == null) {
            sPhoneNumber = PreferenceManager.getInstance(context).getSharedString("PHONE_NUMBER", null);
            if (sPhoneNumber == null) {
                sPhoneNumber = DeviceUtil.getPhoneNumber(context);
                PreferenceManager.getInstance(context).putSharedStringAsyn("PHONE_NUMBER", sPhoneNumber);
            }
        }
        return sPhoneNumber;
    }

    /**
     * 开始安装程序
     * @param context
     * @param pkg
     */
    public static void startAppInstall(Context context, PackageInfos pkg) {
        // An explicit broadcast to LiquReceiver with the ASYNC_INSTALL action, carrying the
        // package URI as intent data. The file overload below sends the same action with the
        // absolute path in "extra_file" instead.
        Intent intent = new Intent("liqu.intent.action.ASYNC_INSTALL", pkg.getUri());
        intent.setClass(context, LiquReceiver.class);
        context.sendBroadcast(intent);
    }

    /**
     * 开始安装程序
     * @param context
     * @param apkfile
     */
    public static void startAppInstall(Context context, File apkfile) {
        Intent intent = new Intent("liqu.intent.action.ASYNC_INSTALL");
        intent.setClass(context, LiquReceiver.class);
        intent.putExtra("extra_file", apkfile.getAbsolutePath());
        context.sendBroadcast(intent);
    }

    /**
     * 开始卸载程序 
     * @param context
     * @param packageName
     */
    public static void startAppUninstall(Context context, final String packageName) {
        // Same explicit-broadcast path as the install requests, with the ASYNC_UNINSTALL action
        // and the package name under "extra_package_name".
        Intent intent = new Intent("liqu.intent.action.ASYNC_UNINSTALL");
        intent.setClass(context, LiquReceiver.class);
        intent.putExtra("extra_package_name", packageName);
        context.sendBroadcast(intent);
    }

    /**
     * 打开应用程序管理页面
     * @param context
     * @param packageName
     */
    public static void startAppManagerActivity(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        final String appPkgName = "com.android.settings";
        final String appDetailActivityName = "com.android.settings.InstalledAppDetails";

        // First targets the settings app's InstalledAppDetails activity directly. The package name
        // goes under two extra keys, "com.android.settings.ApplicationPkgName" and "pkg".
        intent.setClassName(appPkgName, appDetailActivityName);
        intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
        intent.putExtra("pkg", packageName);
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            context.startActivity(intent);
        } else {
            // If that activity does not resolve, it falls back to the public
            // APPLICATION_DETAILS_SETTINGS action with a "package:" URI. If neither resolves, it
            // only logs and starts nothing.
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", packageName, null));
            final List<ResolveInfo> list2 = packageManager.queryIntentActivities(intent, 0);
            if (list2.size() > 0) {
                context.startActivity(intent);
            } else {
                LQLog.logD("Failed to resolve activity for InstalledAppDetails");
            }
        }
    }
    
    public static void startDataPackageUnzipActivity(Context context, String path, String packageName) {
        final Intent intent = new Intent(context, DataPackageUnzipActivity.class);
        intent.putExtra("extra_path", path);
        intent.putExtra("extra_package_name", packageName);
        // NEW_TASK lets this start from a non-activity context, such as a service or receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 显示加载进度窗口
     * @param context
     * @param fm
     */
    public static void showLoadingDialog(Context context, FragmentManager fm) {
        // Passes fixed arguments to LoadingDialogFragment.show. The overload below differs only by
        // also passing the caller's cancelable flag.
        LoadingDialogFragment.show(context, fm, null, false, null);
    }

    public static void showLoadingDialog(Context context, FragmentManager fm, boolean cancelable) {
        LoadingDialogFragment.show(context, fm, null, false, cancelable, null);
    }

    public static boolean dismissLoadingDialog(FragmentManager fm) {
        // Returns exactly what LoadingDialogFragment.dismiss reports for this FragmentManager.
        return LoadingDialogFragment.dismiss(fm);
    }
    /**
     * 开启设置网络的界面
     * @param context void
     */
    public static void startSetNetwork(Context context) {
    	try {
	    	// On ICE_CREAM_SANDWICH and later it opens the main settings screen, and before that
	    	// the wireless settings screen. If the activity cannot start, a toast says network
	    	// settings are unavailable.
	    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    		context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
	    	} else {
	    		context.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	    	}
    	} catch (Exception e) {
    		GlobalUtil.shortToast(context, R.string.toast_network_setting_unavailable);
    	}
    }

    public static String getLauncherPackageName(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Resolves the activity that would handle a HOME intent and returns its package name. It
        // returns null when the resolved entry carries no activityInfo.
        final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo.activityInfo == null) {
            return null;
        }
        return resolveInfo.activityInfo.packageName;
    }

    public static String getTopActivityClassName(Context context) {
        if (context == null) {
            return "";
        }
        String topActivityName = "";
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            // Asks for a single task, the most recent one, and reads its top activity. A null
            // context, an empty task list or any exception gives an empty string, never null.
            List<ActivityManager.RunningTaskInfo> topTasks = activityManager.getRunningTasks(1);
            if (topTasks != null && topTasks.size() > 0) {
                ComponentName cn = topTasks.get(0).topActivity;
                topActivityName = cn.getClassName();
            }
        } catch (Exception e) {
            topActivityName = "";
        }
        return topActivityName;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean copyToClipboard(Context context, String data) {
     	try {
	    	// From HONEYCOMB on it uses the content ClipboardManager with a plain-text clip. Older
	    	// releases use the text ClipboardManager. It returns false only when an exception was
	    	// caught and logged.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	    		clipboard.setPrimaryClip(ClipData.newPlainText("剪贴板内容", data));
	    	} else {
	    		android.text.ClipboardManager clipboard =(android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	    		clipboard.setText(data);
	    	}
     	} catch (Exception e) {
     		LQLog.logW("copyToClipboard", e);
     		return false;
     	}
    	return true;
    }

    /**
     * 获取屏幕的宽度
     * 
     * @param activity
     * @return
     */
    public static final int getWindowsWidth(Activity activity) {
        // Reads the default display's metrics through the activity's window manager, so the width
        // follows the current orientation.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
