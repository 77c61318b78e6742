package com.android.apktouch;

/**
 * Remembers whether the app went through its start (WelcomeActivity). After the system killed and
 * restored the process the status is back at STATUS_FORCE_KILLED, and screens restart through
 * WelcomeActivity (BaseActivity's protectApp).
 */
public class AppStatusManager {

    /** The process was (re)created without passing the start screen. */
    private static final int STATUS_FORCE_KILLED = -1;
    /** The app was started normally (WelcomeActivity sets it). */
    public static final int STATUS_NORMAL = 2;

    private static final AppStatusManager sInstance = new AppStatusManager();

    private volatile int mAppStatus = STATUS_FORCE_KILLED;

    private AppStatusManager() {
    }

    public static AppStatusManager getInstance() {
        return sInstance;
    }

    public void setAppStatus(int appStatus) {
        mAppStatus = appStatus;
    }

    public int getAppStatus() {
        return mAppStatus;
    }
}
