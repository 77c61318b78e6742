/*
 * Shows a message and up to two buttons, built on BaseBottomDialog. The setters only store the
 * message, button texts and listeners, and onCreate applies them once, so they must be set before
 * the dialog is first created. A button with empty text is hidden. Clicking a visible button posts
 * its listener's message and then a dismiss message to one handler, so the listener runs before
 * the dialog closes.
 */
package com.android.apktouch.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.apktouch.R;

public class NormalDialog extends BaseBottomDialog {
    
    private static final int MSG_DISMISS_DIALOG = 1;
    private static final int MSG_CLICK_BUTTON_POSITIVE = 2;
    private static final int MSG_CLICK_BUTTON_NEGATIVE = 3;
    
    private CharSequence mMessage;
    
    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    private OnClickListener mPositiveButtonListener;
    private OnClickListener mNegativeButtonListener;
    
    private Button mButtonPositive;
    private Button mButtonNegative;

    public NormalDialog(Context context) {
        super(context);
    }
    
    /**
     * 设置文本
     */
    public void setMessage(CharSequence message) {
        // Stored only; the view is filled in onCreate, so a later call does not change a dialog
        // that has already been created.
        mMessage = message;
    }
    
    /**
     * 设置文本
     */
    public void setMessage(int resId) {
        // The resource is resolved at once, so the id must exist when this is called, not just
        // when the dialog is shown.
        mMessage = getContext().getResources().getText(resId);
    }
    
    /**
     * 设置正面按钮标题
     */
    public void setPositiveButton(int resId, OnClickListener positiveButtonListener) {
        mPositiveButtonText = getContext().getText(resId);
        mPositiveButtonListener = positiveButtonListener;
    }
    
    /**
     * 设置正面按钮标题
     */
    public void setPositiveButton(CharSequence positiveButtonText, OnClickListener positiveButtonListener) {
        mPositiveButtonText = positiveButtonText;
        mPositiveButtonListener = positiveButtonListener;
    }
    
    /**
     * 设置反面按钮标题
     */
    public void setNegativeButton(int resId, OnClickListener negativeButtonListener) {
        mNegativeButtonText = getContext().getText(resId);
        mNegativeButtonListener = negativeButtonListener;
    }
    
    /**
     * 设置反面按钮标题
     */
    public void setNegativeButton(CharSequence negativeButtonText, OnClickListener negativeButtonListener) {
        mNegativeButtonText = negativeButtonText;
        mNegativeButtonListener = negativeButtonListener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_normal);
        setupViews();
    }
    
    private void setupViews() {
        // An empty or null message leaves the layout's own text in place.
        if(!TextUtils.isEmpty(mMessage)) {
            ((TextView)findViewById(R.id.dialog_message)).setText(mMessage);
        }
        setupButtons();
    }
    
    private void setupButtons() {
        mButtonPositive = (Button) findViewById(R.id.button1);
        mButtonPositive.setOnClickListener(mButtonHandler);
        // Null or empty text hides the button; any other text labels it and makes it visible.
        if(TextUtils.isEmpty(mPositiveButtonText)) {
            mButtonPositive.setVisibility(View.GONE);
        } else {
            mButtonPositive.setText(mPositiveButtonText);
            mButtonPositive.setVisibility(View.VISIBLE);
        }
        mButtonNegative = (Button) findViewById(R.id.button2);
        mButtonNegative.setOnClickListener(mButtonHandler);
        if(TextUtils.isEmpty(mNegativeButtonText)) {
            mButtonNegative.setVisibility(View.GONE);
        } else {
            mButtonNegative.setText(mNegativeButtonText);
            mButtonNegative.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * One handler serves both buttons, telling them apart by identity; every click also dismisses.
     */
    private View.OnClickListener mButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Message msg = null;
            if(view == mButtonPositive) {
                msg = Message.obtain(mHandler, MSG_CLICK_BUTTON_POSITIVE);
            } else if(view == mButtonNegative) {
                msg = Message.obtain(mHandler, MSG_CLICK_BUTTON_NEGATIVE);
            }
            if(msg != null) {
                msg.sendToTarget();
            }
            // Queued after the click message, so dismiss() runs after the listener has been
            // called.
            Message dismissMsg = mHandler.obtainMessage(MSG_DISMISS_DIALOG);
            dismissMsg.sendToTarget();
        }
    };
    
    /**
     * Handles messages on the looper of the thread that constructs the dialog, since no Looper is
     * given.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_DISMISS_DIALOG:
                dismiss();
                break;
            case MSG_CLICK_BUTTON_POSITIVE:
                if(mPositiveButtonListener != null) {
                    // The listener gets 0 as the button argument for either button.
                    mPositiveButtonListener.onClick(NormalDialog.this, 0);
                }
                break;
            case MSG_CLICK_BUTTON_NEGATIVE:
                if(mNegativeButtonListener != null) {
                    mNegativeButtonListener.onClick(NormalDialog.this, 0);
                }
                break;
            }
        }
    };

}
