/*
 * Loads images into views, or into a listener only, through the shared ImageLoader instance.
 * Options come from DisplayImageOptionsHelper according to the kind of URL. Empty strings and http
 * or https URLs get the remote options with onlyUseCache set to false. Any other URL, such as a
 * local file path, gets the memory-only local options. List icons, screenshots and single images
 * each have their own pair of remote and local options. displayImage is the one entry point that
 * takes caller-supplied options.
 */
package com.android.apktouch.util;

import android.liqucn.util.StringUtil;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public final class ImageLoaderHelper {

    /**
     * 加载应用ListView图标
     * 
     * @param url
     * @param imageView
     */
    public static void displayListImage(String url, ImageView imageView, ImageLoadingListener imageLoadingListener) {
        // Forwards with useDiscCache set to true. The four-argument overload decides the options
        // from the URL alone.
        displayListImage(url, imageView, imageLoadingListener, true);
    }

    /**
     * 加载应用ListView图标
     * 
     * @param url
     * @param imageView
     * @param useDiscCache 未使用
     */
    public static void displayListImage(
        String url, ImageView imageView, ImageLoadingListener imageLoadingListener, boolean useDiscCache) {
        DisplayImageOptions options;
        if (StringUtil.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            // 下载的图像默认启用缓存
            options = DisplayImageOptionsHelper.getRemoteListDisplayImageOptions(false);
        } else {
            options = DisplayImageOptionsHelper.getLocalListDisplayImageOptions();
        }
        ImageLoader.getInstance().displayImage(url, imageView, options, imageLoadingListener);
    }

    public static void displayScreenImage(String url, ImageView imageView, ImageLoadingListener imageLoadingListener, boolean useDiscCache) {
        DisplayImageOptions options;
        // Same URL test as for list icons, but with the screenshot options, which show the
        // screenshot placeholder instead of the app icon.
        if (StringUtil.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            // 下载的图像默认启用缓存
            options = DisplayImageOptionsHelper.getScreenShotImageOptions(false);
        } else {
            options = DisplayImageOptionsHelper.getScreenLocalListDisplayImageOptions();
        }
        ImageLoader.getInstance().displayImage(url, imageView, options, imageLoadingListener);
    }

    /**
     * 加载应用ListView图标
     * 
     * @param url
     * @param imageView
     * @param imageLoadingListener
     */
    public static void displayImage(String url, ImageView imageView, ImageLoadingListener imageLoadingListener, DisplayImageOptions options) {
        // Forwards to the five-argument overload with useDiscCache set to true.
        displayImage(url, imageView, imageLoadingListener, options, true);
    }

    /**
     * 加载应用ListView图标
     * 
     * @param url
     * @param imageView
     * @param useDiscCache 未使用
     */
    public static void displayImage(
        String url, ImageView imageView, ImageLoadingListener imageLoadingListener, DisplayImageOptions options, boolean useDiscCache) {
        // The caller's options are passed through unchanged, with no URL test.
        ImageLoader.getInstance().displayImage(url, imageView, options, imageLoadingListener);
    }

    /**
     * 加载应用ListView图标
     * 
     * @param url
     * @param imageView
     */
    public static void displaySingleImage(String url, ImageView imageView) {
        displaySingleImage(url, imageView, null);
    }

    /**
     * 加载应用ListView图标
     * 
     * @param url
     * @param imageView
     * @param imageLoadingListener
     */
    public static void displaySingleImage(String url, ImageView imageView, ImageLoadingListener imageLoadingListener) {
        displaySingleImage(url, imageView, imageLoadingListener, true);
    }

    /**
     * 加载应用ListView图标
     * 
     * @param url
     * @param imageView
     * @param useDiscCache 未使用
     */
    public static void displaySingleImage(
        String url, ImageView imageView, ImageLoadingListener imageLoadingListener, boolean useDiscCache) {
        DisplayImageOptions options;
        // Same remote-or-local test as the list path, but it uses the single-image options, which
        // are separate instances.
        if (StringUtil.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            options = DisplayImageOptionsHelper.getRemoteSingleDisplayImageOptions(false);
        } else {
            options = DisplayImageOptionsHelper.getLocalSingleDisplayImageOptions();
        }
        ImageLoader.getInstance().displayImage(url, imageView, options, imageLoadingListener);
    }

    /**
     * 加载应用ListView图标
     * 
     * @param url
     * @param imageLoadingListener
     */
    public static void loadSingleImage(String url, ImageLoadingListener imageLoadingListener) {
        // Forwards to the three-argument overload with userDiscCache set to true.
        loadSingleImage(url, imageLoadingListener, true);
    }

    /**
     * 加载应用ListView图标
     * 
     * @param url
     * @param imageLoadingListener
     * @param userDiscCache 未使用
     */
    public static void loadSingleImage(String url, ImageLoadingListener imageLoadingListener, boolean userDiscCache) {
        DisplayImageOptions options;
        if (StringUtil.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            options = DisplayImageOptionsHelper.getRemoteSingleDisplayImageOptions(false);
        } else {
            options = DisplayImageOptionsHelper.getLocalSingleDisplayImageOptions();
        }
        // There is no ImageView here: the loaded image reaches the caller only through the
        // listener's callbacks.
        ImageLoader.getInstance().loadImage(url, options, imageLoadingListener);
    }
}
