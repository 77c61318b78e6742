package com.android.apktouch.ui.view;

import com.android.apktouch.listener.FlingAnimationListener;

/**
 * 惯性动画类
 */
public class FlingAnimation implements Animation {

	private float velocityX;
	private float velocityY;
	private float factor = .95f;
	private float threshold = 10.0f;

	private FlingAnimationListener listener;

	@Override
	public boolean update(GestureImageView view, long time) {
		float t = time / 1000.0f;
		float dx = velocityX * t;
		float dy = velocityY * t;

		velocityX *= factor;
		velocityY *= factor;

		// True while either axis stays above the threshold. When both axes drop to 10 or below,
		// onComplete is sent and false is returned.
		boolean moving = Math.abs(velocityX) > this.threshold || Math.abs(velocityY) > this.threshold;

		if (listener != null) {
			listener.onMove(dx, dy);
			if (!moving) {
				listener.onComplete();
			}
		}

		return moving;
	}

	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}

	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}

	public void setFactor(float factor) {
		this.factor = factor;
	}

	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}
}
