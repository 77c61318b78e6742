package android.liqu.market.model;

import java.io.File;

/**
 * A banner image; mIconFile is its file in the disk cache once found.
 */
public class Banner implements IItem {
    private static final long serialVersionUID = 1L;

    public String mImageUrl;
    public transient File mIconFile;
}
