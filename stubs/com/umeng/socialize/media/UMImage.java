// Stand-in for the share service's image media: an image given by resource, URL or file (kept, not sent; the stand-in shares text).
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {

    public enum CompressStyle {
        SCALE
    }

    /** How the image would be shrunk for sending. */
    public CompressStyle compressStyle;

    private final Object mSource;

    public UMImage(Context context, int resId) {
        mSource = resId;
    }

    public UMImage(Context context, String url) {
        mSource = url;
    }

    public UMImage(Context context, File file) {
        mSource = file;
    }

    /** The resource id, URL or file the image was made from. */
    public Object getSource() {
        return mSource;
    }
}
