package com.android.apktouch.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.apktouch.AppStatusManager;
import com.android.apktouch.ui.util.ActivityHelper;

/**
 * Base of the AppCompat screens: status bar colour, title bar helper, and a restart through the
 * home screen when a killed process restores a screen.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** Intent extra of MainActivity; this value makes it restart through the welcome screen. */
    protected static final String EXTRA_HOME_ACTION = "key_home_action";
    protected static final int HOME_ACTION_PROTECT = 9;

    /** Key of the intent's data Uri inside fragment arguments. */
    private static final String ARGUMENT_URI = "_uri";

    private ActivityHelper mActivityHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getStatusBarColor());

        // A saved state without the status WelcomeActivity sets: the process was killed.
        if (savedInstanceState != null && !(this instanceof WelcomeActivity)
                && AppStatusManager.getInstance().getAppStatus() != AppStatusManager.STATUS_NORMAL) {
            protectApp();
        }
    }

    /** Colour of the status bar, applied in onCreate. */
    protected abstract int getStatusBarColor();

    /** Hook for looking up the views; subclasses call it once their content is set. */
    protected void setupViews() {
    }

    /** Hook for (re)loading the data; subclasses call it. */
    protected void setupData() {
    }

    /** Called when a killed process restores this screen: back to MainActivity, which restarts. */
    protected void protectApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_HOME_ACTION, HOME_ACTION_PROTECT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    public ActivityHelper getActivityHelper() {
        if (mActivityHelper == null) {
            mActivityHelper = ActivityHelper.createInstance(this);
        }
        return mActivityHelper;
    }

    @Override
    protected void onDestroy() {
        if (mActivityHelper != null) {
            mActivityHelper.onDestory();
        }
        super.onDestroy();
    }

    /** Copies the intent's extras, and its data Uri if any, into a new arguments bundle. */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable(ARGUMENT_URI, data);
        }
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(extras);
        }
        return arguments;
    }

    /** The reverse of intentToFragmentArguments; null arguments give an empty intent. */
    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }
        final Uri data = arguments.getParcelable(ARGUMENT_URI);
        if (data != null) {
            intent.setData(data);
        }
        intent.putExtras(arguments);
        intent.removeExtra(ARGUMENT_URI);
        return intent;
    }
}
