/*
 * Shows one image, named by the "imgUrl" extra, in a full-screen view. Values containing "http"
 * are loaded through the image loader with a default icon for the stub, empty and failed cases,
 * other values are read as local file paths, and an empty value hides the view. A loading dialog
 * is shown on creation and dismissed after two seconds whatever the load state, and any touch
 * finishes the activity.
 */
package com.android.apktouch.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.apktouch.R;
import com.android.apktouch.ui.view.MaxImageLoadingDialog;
import com.android.apktouch.util.DisplayImageOptionsHelper;
import com.android.apktouch.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageShowerActivity extends BaseActivity {
    private ImageView maxImg;
    private String imgUrl;

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageshower);
        maxImg = (ImageView) findViewById(R.id.maximg);
        imgUrl = getIntent().getStringExtra("imgUrl");
        setImagview();
        final MaxImageLoadingDialog maxImageLoadingDialog = new MaxImageLoadingDialog(ImageShowerActivity.this);
        maxImageLoadingDialog.show();
        // The dismissal is timed and not tied to the image load finishing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                maxImageLoadingDialog.dismiss();
            }
        }, 2000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that no view handles closes the viewer; returning true consumes it.
        finish();
        return true;

    }

    private void setImagview() {
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cloneFrom(
                DisplayImageOptionsHelper.getCommonDisplayImageOptions())
                .showStubImage(R.drawable.ic_icon_default).showImageForEmptyUri(R.drawable.ic_icon_default)
                .showImageOnFail(R.drawable.ic_icon_default).build();
        if (StringUtil.isEmpty(imgUrl)) {
            maxImg.setVisibility(View.GONE);
        } else {
            if (imgUrl.contains("http")) {
                ImageLoaderHelper.displayImage(imgUrl, maxImg, null, displayImageOptions);
            } else {
                // A null result, from an unreadable or undecodable file, leaves the view empty but
                // visible.
                Bitmap localBitmap = getLoacalBitmap(imgUrl);
                maxImg.setImageBitmap(localBitmap);
                maxImg.setVisibility(View.VISIBLE);
            }
        }

    }

    //将本地图片文件转换成可解码的bitmap
    public static Bitmap getLoacalBitmap(String url) {
        // The stream is closed in finally whether or not decoding succeeds; an IOException, such
        // as a missing file, is printed and the method returns null.
        try {
            FileInputStream fis = new FileInputStream(url);
            try {
                return BitmapFactory.decodeStream(fis);  //把流转化为Bitmap图片
            } finally {
                fis.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
