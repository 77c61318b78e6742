package com.android.apktouch.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.apktouch.R;

/**
 * Dialog anchored to the bottom of the screen at full width. The title set with setTitle shows in
 * the content's R.id.dialog_title view, which stays hidden without one.
 */
public class BaseBottomDialog extends Dialog {

    private CharSequence mTitle;

    public BaseBottomDialog(Context context) {
        super(context, R.style.Theme_Dialog);
        // The decor padding is cleared so the window reaches both screen edges.
        final Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Dialog.setTitle(int) resolves the text and lands here.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        showTitle();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        showTitle();
    }

    private void showTitle() {
        TextView view = (TextView) findViewById(R.id.dialog_title);
        if (view != null) {
            view.setText(mTitle);
            view.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        }
    }
}
