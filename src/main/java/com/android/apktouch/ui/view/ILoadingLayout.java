package com.android.apktouch.ui.view;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Setters a loading header implements to change its image, its label text for each refresh state
 * (pulling, release-to-refresh, refreshing), its label typeface, and its last-updated line.
 */
public interface ILoadingLayout {

    /**
     * Set the Drawable to be used for the Loading image.
     *
     * @param drawable - Drawable to display
     */
    public void setLoadingDrawable(Drawable drawable);
    
    /**
     * Change the label text to be displayed when the View is in the "Pull to Refresh" state
     * 
     * @param pullLabel - Label to display
     */
    public void setPullLabel(CharSequence pullLabel);
    
    /**
     * Change the label text to be displayed when the View is in the "Refreshing" state
     * 
     * @param refreshingLabel - Label to display
     */
    public void setRefreshingLabel(CharSequence refreshingLabel);

    /**
     * Change the label text to be displayed when the View is in the "Release To Refresh" state
     * 
     * @param releaseLabel - Label to display
     */
    public void setReleaseLabel(CharSequence releaseLabel);
    
    /**
     * Set the Typeface for Strings
     * 
     * @param tf - Typeface to use
     */
    public void setTextTypeface(Typeface tf);
    
    /**
     * Update the label displayed which shows the last time the header was
     * refreshed.
     * 
     * @param label - Label to display
     */
    public void setLastUpdatedLabel(CharSequence label);
}
