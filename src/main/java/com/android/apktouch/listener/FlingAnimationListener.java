package com.android.apktouch.listener;

/**
 * Receives the steps of a FlingAnimation.
 */
public interface FlingAnimationListener {

    /** One step of the fling moved the content by x, y. */
    void onMove(float x, float y);

    /** The fling has slowed below its threshold. */
    void onComplete();
}
