package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.AppDetail;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.DeviceUtil;
import android.view.View;
import android.view.ViewGroup;

import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.ui.view.item.AppDetailScreenshotItemView;

import java.util.HashSet;
import java.util.List;

/**
 * Screenshot cells of the app detail gallery. Cells are sized from the screenshot info: landscape
 * shots take about two thirds of the screen width, portrait shots about a third, both keeping the
 * shots' aspect ratio.
 */
public class AppDetailScreenshotAdapter extends BaseAdapter<String> {

    /** Cell height used when the screenshot info gives no size (portrait 9:16 is assumed). */
    private static final float DEFAULT_RATIO = 16f / 9f;

    private HashSet<String> mClickToShowUrls;

    private int mItemWidth;
    private int mItemHeight;

    /**
     * Any successful load rebinds the cells.
     */
    private ImageCache.OnIconLoadCompleteListener mOnIconLoadCompleteListener = new ImageCache.OnIconLoadCompleteListener() {

        @Override
        public void onLoadComplete(String url, boolean isLoadSuccess, Drawable icon) {
            if (isLoadSuccess) {
                notifyDataSetChanged();
            }
        }
    };

    public AppDetailScreenshotAdapter(Context context, List<String> screenshots, AppDetail.ScreenshotInfo info,
            HashSet<String> clickToShowUrls) {
        super(context, screenshots);
        mClickToShowUrls = clickToShowUrls;

        int screenWidth = DeviceUtil.getScreenWidth(context);
        boolean horizontal = info != null && info.mWidth > info.mHeight;
        mItemWidth = (int) (screenWidth * (horizontal ? 0.64f : 0.32f));
        float ratio = (info != null && info.mWidth > 0 && info.mHeight > 0)
                ? (float) info.mHeight / info.mWidth : (horizontal ? 1f / DEFAULT_RATIO : DEFAULT_RATIO);
        mItemHeight = (int) (mItemWidth * ratio);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppDetailScreenshotItemView itemView;
        if (convertView instanceof AppDetailScreenshotItemView) {
            itemView = (AppDetailScreenshotItemView) convertView;
        } else {
            itemView = new AppDetailScreenshotItemView(getContext());
            // FlatGallery keeps the layout params a cell comes with.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(mItemWidth, mItemHeight));
        }

        itemView.setData(getItem(position), mClickToShowUrls, mOnIconLoadCompleteListener);
        return itemView;
    }
}
