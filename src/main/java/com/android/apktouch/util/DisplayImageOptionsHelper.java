/*
 * Builds and caches the Universal Image Loader display options that set how icons and screenshots
 * are loaded: which placeholder drawable to show, and whether to cache in memory and on disc. Each
 * getter except getCommonDisplayImageOptions creates its options once, lazily, under a lock on the
 * class object, and returns the same instance on later calls. The remote and screenshot getters
 * also take an onlyUseCache flag. When the flag differs from the cached instance, they replace
 * that shared instance with a copy carrying the new flag. All cached fields share this one class
 * lock.
 */
package com.android.apktouch.util;

import com.android.apktouch.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * DisplayImageOptions创建的helper类
 *
 */
public class DisplayImageOptionsHelper {
    /**
     * Memory-only options for list icons loaded from non-HTTP sources, built on first use by
     * getLocalListDisplayImageOptions.
     */
    private static DisplayImageOptions localListOptions;
    /**
     * Shared options for remote list icons; its onlyUseCache flag follows the most recent caller
     * that asked for a different value.
     */
    private static DisplayImageOptions remoteListOptions;
    private static DisplayImageOptions localSingleOptions;
    private static DisplayImageOptions remoteSingleOptions;
    /**
     * Shared options for remote screenshots; it keeps the caller's onlyUseCache flag in the same
     * way as remoteListOptions.
     */
    private static DisplayImageOptions screenListOptions;
    private static DisplayImageOptions screenLocalListOptions;

    /**
     * 通常的DisplayImageOptions对象
     * 
     * @return
     */
    public static DisplayImageOptions getCommonDisplayImageOptions() {
        // Builds a new instance on every call and caches nothing, so two calls return two separate
        // objects with the same settings. It uses the default icon for the loading, empty-URI and
        // failure states and turns on both memory and disc caching.
        return new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.ic_icon_default)
            .showImageForEmptyUri(R.drawable.ic_icon_default)
            .showImageOnFail(R.drawable.ic_icon_default)
            .cacheInMemory()
            .cacheOnDisc()
            .build();
    }

    /**
     * 获取DisplayImageOptions
     * 
     * @return
     */
    public static DisplayImageOptions getLocalListDisplayImageOptions() {
        // Checks outside the lock so later calls skip locking. It checks again inside the lock so
        // that two threads racing on the first call still build only one instance.
        if (localListOptions == null) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (localListOptions == null) {
                    localListOptions = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.ic_icon_default)
                        .showImageForEmptyUri(R.drawable.ic_icon_default)
                        .showImageOnFail(R.drawable.ic_icon_default)
                        .cacheInMemory()
                        .build();
                }
            }
        }
        return localListOptions;
    }

    public static DisplayImageOptions getScreenLocalListDisplayImageOptions() {
        if (screenLocalListOptions == null) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (screenLocalListOptions == null) {
                    // Unlike the icon options, no stub image is set, so nothing is placed in the
                    // view while loading. Only the screenshot placeholder is shown, and only for
                    // an empty URI or a failed load. There is no disc cache here.
                    screenLocalListOptions = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.ic_screenshot_default)
                        .showImageOnFail(R.drawable.ic_screenshot_default)
                        .cacheInMemory()
                        .build();
                }
            }
        }
        return screenLocalListOptions;
    }

    /**
     * 获取DisplayImageOptions
     * 
     * @param onlyUseCache 是否仅使用缓存
     * @return
     */
    public static DisplayImageOptions getRemoteListDisplayImageOptions(boolean onlyUseCache) {
        if (remoteListOptions == null) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (remoteListOptions == null) {
                    remoteListOptions = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.ic_icon_default)
                        .showImageForEmptyUri(R.drawable.ic_icon_default)
                        .showImageOnFail(R.drawable.ic_icon_default)
                        .cacheInMemory()
                        .cacheOnDisc()
                        .onlyUseCache(onlyUseCache)
                        .build();
                }
            }
        }
        // One shared instance serves both flag values. When a caller asks for the other value, the
        // cached options are cloned with only that flag changed and replace the cache. Alternating
        // callers rebuild on every switch: true, false, true gives one build and two rebuilds.
        // The instance checked is the one returned, so another thread's switch cannot change it.
        DisplayImageOptions options = remoteListOptions;
        if (options.isOnlyUseCache() != onlyUseCache) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (remoteListOptions.isOnlyUseCache() != onlyUseCache) {
                    remoteListOptions = 
                        new DisplayImageOptions.Builder().cloneFrom(remoteListOptions)
                            .onlyUseCache(onlyUseCache)
                            .build();
                }
                options = remoteListOptions;
            }
        }
        return options;
    }

    /**
     * 获取DisplayImageOptions
     * 
     * @return
     */
    public static DisplayImageOptions getLocalSingleDisplayImageOptions() {
        // Same settings and memory-only caching as localListOptions, but kept as a separate
        // instance so the single-image and list paths can be changed independently.
        if (localSingleOptions == null) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (localSingleOptions == null) {
                    localSingleOptions = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.ic_icon_default)
                        .showImageForEmptyUri(R.drawable.ic_icon_default)
                        .showImageOnFail(R.drawable.ic_icon_default)
                        .cacheInMemory()
                        .build();
                }
            }
        }
        return localSingleOptions;
    }

    public static DisplayImageOptions getScreenShotImageOptions(boolean onlyUseCache) {
        if (screenListOptions == null) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (screenListOptions == null) {
                    // The first build has no stub image and uses the screenshot placeholder for
                    // empty and failed loads. Memory and disc caching are both on, and the first
                    // caller's flag is used.
                    screenListOptions = new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.ic_screenshot_default)
                            .showImageOnFail(R.drawable.ic_screenshot_default)
                            .cacheInMemory()
                            .cacheOnDisc()
                            .onlyUseCache(onlyUseCache)
                            .build();
                }
            }
        }

        // Uses the same switch-and-replace scheme as the remote list options. A call with the
        // opposite flag clones screenListOptions and replaces it. The value returned is read
        // inside the lock, so it always matches the requested flag.
        DisplayImageOptions options = screenListOptions;
        if (options.isOnlyUseCache() != onlyUseCache) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (screenListOptions.isOnlyUseCache() != onlyUseCache) {
                    screenListOptions =
                            new DisplayImageOptions.Builder().cloneFrom(screenListOptions)
                                    .onlyUseCache(onlyUseCache)
                                    .build();
                }
                options = screenListOptions;
            }
        }
        return options;
    }

    /**
     * 获取DisplayImageOptions
     * 
     * @param onlyUseCache 是否仅使用缓存
     * @return
     */
    public static DisplayImageOptions getRemoteSingleDisplayImageOptions(boolean onlyUseCache) {
        if (remoteSingleOptions == null) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (remoteSingleOptions == null) {
                    remoteSingleOptions = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.ic_icon_default)
                        .showImageForEmptyUri(R.drawable.ic_icon_default)
                        .showImageOnFail(R.drawable.ic_icon_default)
                        .cacheInMemory()
                        .cacheOnDisc()
                        .onlyUseCache(onlyUseCache)
                        .build();
                }
            }
        }
        // Uses the same switch-and-replace scheme as the remote list options. For example, after a
        // first call with false, a call with true replaces remoteSingleOptions with a copy whose
        // flag is true. The next call with false then clones it back.
        DisplayImageOptions options = remoteSingleOptions;
        if (options.isOnlyUseCache() != onlyUseCache) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (remoteSingleOptions.isOnlyUseCache() != onlyUseCache) {
                    remoteSingleOptions = 
                        new DisplayImageOptions.Builder().cloneFrom(remoteSingleOptions)
                            .onlyUseCache(onlyUseCache)
                            .build();
                }
                options = remoteSingleOptions;
            }
        }
        return options;
    }
}
