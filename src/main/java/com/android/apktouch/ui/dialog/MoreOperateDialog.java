package com.android.apktouch.ui.dialog;

import android.content.Context;

/**
 * The "more operations" menu of a manage screen: a single-choice list with radio buttons.
 */
public class MoreOperateDialog extends SingleChoiceDialog {

    public MoreOperateDialog(Context context) {
        super(context);
        setShowRadioButton(true);
    }
}
