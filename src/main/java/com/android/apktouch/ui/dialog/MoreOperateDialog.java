package com.android.apktouch.ui.dialog;

import android.content.Context;

/**
 * The "more operations" menu of a manage screen: a single-choice list whose radio button marks
 * the operation chosen last. Items, the checked row and the listener come from setItems; the
 * listener decides when to dismiss.
 */
public class MoreOperateDialog extends SingleChoiceDialog {

    public MoreOperateDialog(Context context) {
        super(context);
        setShowRadioButton(true);
    }
}
