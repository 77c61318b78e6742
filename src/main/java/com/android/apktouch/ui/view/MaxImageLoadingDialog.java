package com.android.apktouch.ui.view;

import android.content.Context;

import com.android.apktouch.ui.dialog.LoadingDialog;

/**
 * Spinner shown while the full-size image of the image viewer loads.
 */
public class MaxImageLoadingDialog extends LoadingDialog {

    public MaxImageLoadingDialog(Context context) {
        super(context);
    }
}
