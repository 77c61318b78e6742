package com.android.apktouch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView that reports touches on its empty space (no cell under the finger) to a listener.
 */
public class CommonGridView extends GridView {

    /**
     * Told of a touch that falls on no cell.
     */
    public interface OnTouchInvalidPositionListener {
        /**
         * @param action the action of the touch (MotionEvent.ACTION_*)
         * @return true if the touch is consumed and the grid should not handle it
         */
        boolean onTouchInvalidPosition(int action);
    }

    private OnTouchInvalidPositionListener mOnTouchInvalidPositionListener;

    public CommonGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        mOnTouchInvalidPositionListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the touch itself is reported, not every move of a scroll.
        if (mOnTouchInvalidPositionListener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION
                && mOnTouchInvalidPositionListener.onTouchInvalidPosition(MotionEvent.ACTION_DOWN)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
