// Stand-in for Universal Image Loader's display options (called members only, incl. onlyUseCache), read by the Glide-backed ImageLoader.
package com.nostra13.universalimageloader.core;

/**
 * How an image is shown: the pictures for loading, empty URI and failure (resource ids, 0 for
 * none), the caches used, and whether only cached images may be shown.
 */
public final class DisplayImageOptions {

    int stubImage;
    int imageForEmptyUri;
    int imageOnFail;
    boolean cacheInMemory;
    boolean cacheOnDisc;
    boolean onlyUseCache;

    /** True when nothing is fetched from the network, only cached images are shown. */
    public boolean isOnlyUseCache() {
        return onlyUseCache;
    }

    /** Sets the options of the one DisplayImageOptions that build() hands out. */
    public static class Builder {
        private final DisplayImageOptions mOptions = new DisplayImageOptions();

        /** The image shown while loading. */
        public Builder showStubImage(int resId) {
            mOptions.stubImage = resId;
            return this;
        }

        public Builder showImageForEmptyUri(int resId) {
            mOptions.imageForEmptyUri = resId;
            return this;
        }

        public Builder showImageOnFail(int resId) {
            mOptions.imageOnFail = resId;
            return this;
        }

        public Builder cacheInMemory() {
            mOptions.cacheInMemory = true;
            return this;
        }

        public Builder cacheOnDisc() {
            mOptions.cacheOnDisc = true;
            return this;
        }

        public Builder onlyUseCache(boolean only) {
            mOptions.onlyUseCache = only;
            return this;
        }

        /** Takes over all settings of options. */
        public Builder cloneFrom(DisplayImageOptions options) {
            mOptions.stubImage = options.stubImage;
            mOptions.imageForEmptyUri = options.imageForEmptyUri;
            mOptions.imageOnFail = options.imageOnFail;
            mOptions.cacheInMemory = options.cacheInMemory;
            mOptions.cacheOnDisc = options.cacheOnDisc;
            mOptions.onlyUseCache = options.onlyUseCache;
            return this;
        }

        public DisplayImageOptions build() {
            return mOptions;
        }
    }
}
