package com.android.apktouch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Image effects.
 */
public class ImageUtil {

    /** Width the image is scaled down to before blurring (the blur hides the lost detail). */
    private static final int BLUR_WIDTH = 48;
    private static final int BLUR_RADIUS = 4;

    /**
     * Shows the placeholder in target, loads the image at imageUrl and shows it blurred there.
     */
    public static void setViewBlur(Context context, String imageUrl, int placeholderResId,
            final ImageView target) {
        target.setImageResource(placeholderResId);
        ImageLoaderHelper.loadSingleImage(imageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                target.setImageBitmap(blur(loadedImage));
            }
        });
    }

    /** A blurred, scaled-down copy of the bitmap (two box-blur passes each way). */
    private static Bitmap blur(Bitmap source) {
        int w = Math.min(BLUR_WIDTH, source.getWidth());
        int h = Math.max(1, Math.round(source.getHeight() * (w / (float) source.getWidth())));
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, tmp, w, h, BLUR_RADIUS, true);
            boxBlur(tmp, pixels, w, h, BLUR_RADIUS, false);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /** One box blur pass along rows (horizontal) or columns, from in to out. */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                int idx = horizontal ? line * w + i : i * w + line;
                out[idx] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
