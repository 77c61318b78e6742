package com.android.apktouch.ui.view;

/**
 * One step of an animation of a GestureImageView (for example FlingAnimation).
 */
public interface Animation {

    /**
     * Advances the animation by time milliseconds.
     * @return true while the animation goes on, false when it has ended
     */
    boolean update(GestureImageView view, long time);
}
