package com.android.apktouch.ui.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image view that animations (Animation, FlingAnimation) move around.
 */
public class GestureImageView extends ImageView {

    public GestureImageView(Context context) {
        super(context);
    }
}
