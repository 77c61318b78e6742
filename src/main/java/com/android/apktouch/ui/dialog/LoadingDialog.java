/*
 * Builds a modal waiting dialog entirely in code: the setters only store the message, and onCreate
 * reads it once while laying out an indeterminate spinner and a text view in a white horizontal
 * row.
 */
package com.android.apktouch.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.apktouch.R;

/**
 * Modal "please wait" dialog: a spinner with an optional message beside it. It is not closed by
 * a tap outside; callers dismiss it when their work ends.
 */
public class LoadingDialog extends Dialog {

    private CharSequence mMessage;

    public LoadingDialog(Context context) {
        super(context, R.style.Theme_Dialog);
        // Only outside taps are blocked; the back key still cancels unless a caller also calls
        // setCancelable(false).
        setCanceledOnTouchOutside(false);
    }

    /** Set before the dialog first shows. */
    public void setMessage(int resId) {
        // getText keeps any styling spans from the string resource, which a plain String would
        // drop.
        setMessage(getContext().getText(resId));
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getContext().getResources().getDisplayMetrics().density;
        // Truncated dp-to-px: at a density of 2.0 this gives 40 px, used both as the row padding
        // and as the gap before the message.
        int padding = (int) (20 * density);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView messageView = new TextView(getContext());
        messageView.setTextColor(0xFF333333);
        messageView.setTextSize(16);
        messageView.setText(mMessage);
        // A null or empty message hides the text view, and a gone view takes no space, so no
        // leftMargin gap trails the spinner.
        messageView.setVisibility(TextUtils.isEmpty(mMessage) ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = padding;
        root.addView(messageView, lp);

        setContentView(root);
    }
}
