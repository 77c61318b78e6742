/*
 * Shows a fixed alert, with a title from a string resource and two buttons, docked to the bottom
 * of the screen at full width. The window is sized in the constructor, while the views are looked
 * up and wired in onCreate. Each button click posts its listener's message and then a dismiss
 * message to one handler, so the listener runs before the dialog closes.
 */
package com.android.apktouch.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.apktouch.R;

@SuppressLint("HandlerLeak")
public class NetworkAlertDialog extends Dialog {
    
    private static final int MSG_DISMISS_DIALOG = 1;
    private static final int MSG_CLICK_BUTTON_POSITIVE = 2;
    private static final int MSG_CLICK_BUTTON_NEGATIVE = 3;
    
    private OnClickListener mPositiveButtonListener;
    private OnClickListener mNegativeButtonListener;
    
    private Button mButtonPositive;
    private Button mButtonNegative;
    
    public NetworkAlertDialog(Context context) {
        super(context, R.style.Theme_Dialog);
        // Bottom gravity, zero decor padding and a MATCH_PARENT width together make the dialog
        // span the bottom edge with no padding around it.
        final Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }
    
    /**
     * 设置确定按钮的监听
     */
    public void setPositiveButton(OnClickListener positiveButtonListener) {
        // Optional; with a null listener, a click only dismisses the dialog.
        mPositiveButtonListener = positiveButtonListener;
    }

    /**
     * 设置取消按钮的监听
     */
    public void setNegativeButton(OnClickListener negativeButtonListener) {
        mNegativeButtonListener = negativeButtonListener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_network_alert);
        setupViews();
    }
    
    private void setupViews() {
        final TextView titleView = (TextView) findViewById(R.id.dialog_title);
        titleView.setText(R.string.dialog_alert_title);
        setupButtons();
    }
    
    /**
     * Both buttons are always wired, and their labels and visibility come from the layout.
     */
    private void setupButtons() {
        mButtonPositive = (Button) findViewById(R.id.button1);
        mButtonPositive.setOnClickListener(mButtonHandler);
        mButtonNegative = (Button) findViewById(R.id.button2);
        mButtonNegative.setOnClickListener(mButtonHandler);
    }
    
    /**
     * Buttons are matched by identity; the dismiss message is sent after the click message, so it
     * is handled after the listener.
     */
    private View.OnClickListener mButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Message msg = null;
            if (view == mButtonPositive) {
                msg = Message.obtain(mHandler, MSG_CLICK_BUTTON_POSITIVE);
            } else if (view == mButtonNegative) {
                msg = Message.obtain(mHandler, MSG_CLICK_BUTTON_NEGATIVE);
            }
            if (msg != null) {
                msg.sendToTarget();
            }
            Message dimissMsg = mHandler.obtainMessage(MSG_DISMISS_DIALOG);
            dimissMsg.sendToTarget();
        }
    };
    
    /**
     * Bound to the looper of the thread that constructs the dialog, since no Looper is passed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DISMISS_DIALOG:
                dismiss();
                break;
            case MSG_CLICK_BUTTON_POSITIVE:
                if (mPositiveButtonListener != null) {
                    // Listeners receive 0 as the button argument whichever button was pressed.
                    mPositiveButtonListener.onClick(NetworkAlertDialog.this, 0);
                }
                break;
            case MSG_CLICK_BUTTON_NEGATIVE:
                if (mNegativeButtonListener != null) {
                    mNegativeButtonListener.onClick(NetworkAlertDialog.this, 0);
                }
                break;
            }
        }
    };

}
