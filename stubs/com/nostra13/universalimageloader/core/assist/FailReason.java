// Stand-in for Universal Image Loader's failure description: why an image load failed.
package com.nostra13.universalimageloader.core.assist;

public class FailReason {

    private final Throwable mCause;

    public FailReason(Throwable cause) {
        mCause = cause;
    }

    /** The error behind the failure, may be null. */
    public Throwable getCause() {
        return mCause;
    }
}
