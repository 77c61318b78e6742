// Stand-in for the banner library's image loader: the app says how a page's image is shown.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    /** Shows path (one entry of the banner's images) in imageView. */
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
