/*
 * Shows screenshot URLs, one ScreenshotItemView per row, all laid out in the orientation chosen at
 * construction. Rows share one icon-load listener that refreshes the list after a load.
 */
package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqucn.adapter.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.ui.view.item.ScreenshotItemView;

import java.util.List;

public class ScreenshotAdapter extends BaseAdapter<String> {

    /**
     * Any successful image load redraws the whole list so rows can show the loaded image; failed
     * loads trigger no redraw.
     */
    private ImageCache.OnIconLoadCompleteListener mOnIconLoadCompleteListener = new ImageCache.OnIconLoadCompleteListener() {

        @Override
        public void onLoadComplete(String url, boolean isLoadSuccess, Drawable icon) {
            if (isLoadSuccess) {
                notifyDataSetChanged();
            }
        }
    };

    private boolean mIsHorizontal;

    public ScreenshotAdapter(Context context, List<String> urls, boolean isHorizontal) {
        super(context, urls);
        mIsHorizontal = isHorizontal;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScreenshotItemView itemView;
        if (convertView == null) {
            itemView = new ScreenshotItemView(getContext());
        } else {
            // Recycled views are cast without a check, so the list must only hold views this
            // adapter made.
            itemView = (ScreenshotItemView) convertView;
        }

        itemView.setData(getItem(position), mOnIconLoadCompleteListener, mIsHorizontal);

        return itemView;
    }

}
