// Stand-in for Universal Image Loader's ImageLoader (called members only): hands each load on to Glide and reports it to the listener.
package com.nostra13.universalimageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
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

/**
 * Loads images (http(s) URLs, file paths, file:// and content:// URIs) into views or for a
 * listener. The work is Glide's; the options choose placeholders and caches.
 */
public class ImageLoader {

    private static volatile ImageLoader sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance() {
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoader();
                }
            }
        }
        return sInstance;
    }

    /** Shows the image of uri in imageView; listener (may be null) hears how it went. */
    public void displayImage(final String uri, final ImageView imageView,
            final DisplayImageOptions options, final ImageLoadingListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    displayImage(uri, imageView, options, listener);
                }
            });
            return;
        }
        DisplayImageOptions opts = options != null ? options
                : new DisplayImageOptions.Builder().build();
        if (listener != null) {
            listener.onLoadingStarted(uri, imageView);
        }
        if (TextUtils.isEmpty(uri)) {
            try {
                Glide.with(imageView).clear(imageView);
            } catch (RuntimeException ignored) {
                // no Glide request to clear (e.g. the view's activity is gone)
            }
            if (opts.imageForEmptyUri != 0) {
                imageView.setImageResource(opts.imageForEmptyUri);
            } else {
                imageView.setImageDrawable(null);
            }
            if (listener != null) {
                listener.onLoadingComplete(uri, imageView, null);
            }
            return;
        }
        try {
            request(Glide.with(imageView).asBitmap(), uri, opts)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                Target<Bitmap> target, boolean isFirstResource) {
                            if (listener != null) {
                                listener.onLoadingFailed(uri, imageView, new FailReason(e));
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model,
                                Target<Bitmap> target, DataSource dataSource,
                                boolean isFirstResource) {
                            if (listener != null) {
                                listener.onLoadingComplete(uri, imageView, resource);
                            }
                            return false;
                        }
                    })
                    .into(imageView);
        } catch (RuntimeException e) {
            // Glide refuses loads for a destroyed activity
            if (listener != null) {
                listener.onLoadingCancelled(uri, imageView);
            }
        }
    }

    /** Loads the image of uri and hands the bitmap to listener, without a view. */
    public void loadImage(final String uri, final DisplayImageOptions options,
            final ImageLoadingListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadImage(uri, options, listener);
                }
            });
            return;
        }
        DisplayImageOptions opts = options != null ? options
                : new DisplayImageOptions.Builder().build();
        if (listener != null) {
            listener.onLoadingStarted(uri, null);
        }
        Context context = getApplicationContext();
        if (TextUtils.isEmpty(uri) || context == null) {
            if (listener != null) {
                listener.onLoadingFailed(uri, null, new FailReason(
                        new IllegalArgumentException(context == null ? "no context" : "empty uri")));
            }
            return;
        }
        request(Glide.with(context).asBitmap(), uri, opts).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource,
                    @Nullable Transition<? super Bitmap> transition) {
                if (listener != null) {
                    listener.onLoadingComplete(uri, null, resource);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                if (listener != null) {
                    listener.onLoadingFailed(uri, null, new FailReason(null));
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    private static RequestBuilder<Bitmap> request(RequestBuilder<Bitmap> builder, String uri,
            DisplayImageOptions opts) {
        RequestOptions ro = new RequestOptions()
                .diskCacheStrategy(opts.cacheOnDisc ? DiskCacheStrategy.AUTOMATIC
                        : DiskCacheStrategy.NONE)
                .skipMemoryCache(!opts.cacheInMemory)
                .onlyRetrieveFromCache(opts.onlyUseCache);
        if (opts.stubImage != 0) {
            ro = ro.placeholder(opts.stubImage);
        }
        if (opts.imageOnFail != 0) {
            ro = ro.error(opts.imageOnFail);
        }
        return builder.load(uri).apply(ro);
    }

    /** The running application (the loader is used without being handed a context). */
    private static Context getApplicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Throwable e) {
            return null;
        }
    }
}
