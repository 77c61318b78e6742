/*
 * Shows a pushed message with an image; tapping the image acts as the positive action and the
 * close button as the negative one. setPush must be called before the dialog is created, because
 * setupViews reads mPush's message and image URL. The image comes from ImageCache either at once
 * or through a callback, and the default image is hidden once a real one is set. Both taps post
 * their listener's message and then a dismiss message to one handler, so the listener runs before
 * the dialog closes.
 */
package com.android.apktouch.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.Push;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;

@SuppressLint("HandlerLeak")
public class PushAppDialog extends Dialog {
    
    private static final int MSG_DISMISS_DIALOG = 1;
    private static final int MSG_CLICK_BUTTON_POSITIVE = 2;
    private static final int MSG_CLICK_BUTTON_NEGATIVE = 3;

    private Push mPush;
    
    private OnClickListener mPositiveButtonListener;
    private OnClickListener mNegativeButtonListener;

    public PushAppDialog(Context context) {
        super(context, R.style.Theme_Dialog);
    }
    
    /**
     * 设置内容
     */
    public void setPush(Push push) {
        mPush = push;
    }
    
    /**
     * 设置正面按钮的监听
     */
    public void setPositiveButton(OnClickListener positiveButtonListener) {
        mPositiveButtonListener = positiveButtonListener;
    }
    
    /**
     * 设置反面按钮的监听
     */
    public void setNegativeButton(OnClickListener negativeButtonListener) {
        mNegativeButtonListener = negativeButtonListener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_push_app);
        setupViews();
    }
    
    private void setupViews() {
        // An empty message hides the message view instead of leaving it blank.
        if(TextUtils.isEmpty(mPush.mMessage)) {
            findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            TextView message = (TextView) findViewById(R.id.message);
            message.setText(mPush.mMessage);
        }
        final ImageView pushImageView = (ImageView) findViewById(R.id.push_image);
        final ImageView defaultImageView = (ImageView) findViewById(R.id.default_image);
        // The callback covers a load that finishes later; on failure it changes nothing, so the
        // default image stays.
        Drawable drawable = ImageCache.get(getContext(), mPush.mImageUrl, new ImageCache.OnIconLoadCompleteListener() {
            @Override
            public void onLoadComplete(String url, boolean success, Drawable drawable) {
                if(success) {
                    pushImageView.setImageDrawable(drawable);
                    defaultImageView.setVisibility(View.GONE);
                }
            }
        });
        // A non-null result is shown right away, without waiting for the callback.
        if(drawable != null) {
            pushImageView.setImageDrawable(drawable);
            defaultImageView.setVisibility(View.GONE);
        }
        findViewById(R.id.image_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click first, dismiss second; the handler keeps this order, so the listener is
                // called while the dialog is still showing.
                mHandler.obtainMessage(MSG_CLICK_BUTTON_POSITIVE).sendToTarget();
                mHandler.obtainMessage(MSG_DISMISS_DIALOG).sendToTarget();
            }
        });
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.obtainMessage(MSG_CLICK_BUTTON_NEGATIVE).sendToTarget();
                mHandler.obtainMessage(MSG_DISMISS_DIALOG).sendToTarget();
            }
        });
    }
    
    /**
     * Runs on the looper of the thread that constructs the dialog, since no Looper is given.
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
                    // Both listeners receive -1 as the button argument.
                    mPositiveButtonListener.onClick(PushAppDialog.this, -1);
                }
                break;
            case MSG_CLICK_BUTTON_NEGATIVE:
                if(mNegativeButtonListener != null) {
                    mNegativeButtonListener.onClick(PushAppDialog.this, -1);
                }
                break;
            }
        }
    };

}
