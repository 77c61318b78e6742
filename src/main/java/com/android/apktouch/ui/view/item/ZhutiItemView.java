/*
 * Shows one App as a title and image, and reports a click anywhere on the cell, with the view and
 * the bound App, to the grid's item listener. Every constructor inflates the layout into this view
 * and registers the click handler, so setData only fills in the text and image. setImageSize can
 * be called before or after binding.
 */
package com.android.apktouch.ui.view.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqucn.adapter.BaseGridListAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;

public class ZhutiItemView extends BaseIconItemView {
    private BaseGridListAdapter.OnItemClickListener mOnItemClickListener;

    private TextView mTitleTextView;
    private ImageView mImageView;

    private App mData;

    @TargetApi(11)
    public ZhutiItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ZhutiItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZhutiItemView(Context context) {
        super(context);
        init();
    }

    public void setOnItemClickListener(BaseGridListAdapter.OnItemClickListener l) {
        this.mOnItemClickListener = l;
    }

    public void setImageSize(int width, int height) {
        // The new parameters replace any size set in the layout.
        mImageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.zhuti_item, this);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mImageView = (ImageView) findViewById(R.id.image);
        // mOnClickListener is assigned by a field initializer, which runs before the constructor
        // body, so it is already set when init registers it.
        setOnClickListener(mOnClickListener);
    }

    public void setData(App data, Drawable icon,
            ImageCache.OnIconLoadCompleteListener listener) {
        this.mData = data;
        mTitleTextView.setText(mData.mName);
        setIcon(mData.mIconUrl, mImageView, icon, listener);
    }

    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // With no listener set a click does nothing, and before the first setData the App
            // passed on is null.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, mData);
            }
        }
    };

}
