// Stand-in for the banner library's click listener: told which page of the banner was tapped.
package com.youth.banner.listener;

public interface OnBannerListener {

    /** The page at position (index into the images given to setImages) was tapped. */
    void OnBannerClick(int position);
}
