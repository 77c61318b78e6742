// Stand-in for Universal Image Loader's ImageLoader (called members only): hands each load on to Glide and reports it to the listener.
package com.nostra13.universalimageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Loads images (URLs, file paths and URIs) on the main thread into views or for a listener;
 * the work is Glide's, the options choose placeholders and caches.
 */
public class ImageLoader {

    private static final ImageLoader sInstance = new ImageLoader();

    public static ImageLoader getInstance() {
        return sInstance;
    }

    /** Shows the image of uri in imageView; listener (may be null) hears how it went. */
    public void displayImage(final String uri, final ImageView imageView,
            DisplayImageOptions options, ImageLoadingListener listener) {
        final ImageLoadingListener l = listener != null ? listener
                : new SimpleImageLoadingListener();
        l.onLoadingStarted(uri, imageView);
        try {
            if (TextUtils.isEmpty(uri)) {
                Glide.with(imageView).clear(imageView);
                imageView.setImageResource(options.imageForEmptyUri);
                l.onLoadingComplete(uri, imageView, null);
                return;
            }
            request(Glide.with(imageView).asBitmap(), uri, options)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                Target<Bitmap> target, boolean isFirstResource) {
                            l.onLoadingFailed(uri, imageView, new FailReason());
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model,
                                Target<Bitmap> target, DataSource dataSource,
                                boolean isFirstResource) {
                            l.onLoadingComplete(uri, imageView, resource);
                            return false;
                        }
                    })
                    .into(imageView);
        } catch (IllegalArgumentException e) {
            // Glide refuses loads for a destroyed activity
            l.onLoadingCancelled(uri, imageView);
        }
    }

    /** Loads the image of uri and hands the bitmap to listener, without a view. */
    public void loadImage(final String uri, DisplayImageOptions options,
            final ImageLoadingListener listener) {
        listener.onLoadingStarted(uri, null);
        request(Glide.with(currentApplication()).asBitmap(), uri, options)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                            @Nullable Transition<? super Bitmap> transition) {
                        listener.onLoadingComplete(uri, null, resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        listener.onLoadingFailed(uri, null, new FailReason());
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    private static RequestBuilder<Bitmap> request(RequestBuilder<Bitmap> builder, String uri,
            DisplayImageOptions opts) {
        return builder.load(uri).apply(new RequestOptions()
                .diskCacheStrategy(opts.cacheOnDisc ? DiskCacheStrategy.AUTOMATIC
                        : DiskCacheStrategy.NONE)
                .skipMemoryCache(!opts.cacheInMemory)
                .onlyRetrieveFromCache(opts.onlyUseCache)
                .placeholder(opts.stubImage)
                .error(opts.imageOnFail));
    }

    /** The running application (the loader is used without being handed a context). */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
