/*
 * A Gallery whose fling moves exactly one item in the swipe direction, whatever the speed. A
 * horizontal drag of more than 20 px to the right sends DPAD_LEFT, which moves to the previous
 * item, and more than 20 px to the left sends DPAD_RIGHT. Example: x 100 to 130 gives +30, so it
 * moves to the previous item; shorter drags are not consumed.
 */
package com.android.apktouch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class LowSpeedGallery extends Gallery {
	public LowSpeedGallery(final Context context) {
		super(context);
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		final float x1 = e1.getX();
		final float x2 = e2.getX();
		if (x2 - x1 > 20) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			return true;
		} else if (x2 - x1 < -20) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			return true;
		} else {
			return false;
		}
	}

	public LowSpeedGallery(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public LowSpeedGallery(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
