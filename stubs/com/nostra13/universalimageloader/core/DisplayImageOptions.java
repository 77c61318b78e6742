// Stand-in for Universal Image Loader's display options (called members only, incl. onlyUseCache), read by the Glide-backed ImageLoader.
package com.nostra13.universalimageloader.core;

/**
 * How an image is shown: the pictures for loading, empty URI and failure (resource ids, 0 for
 * none), the caches used, and whether only cached images may be shown.
 */
public final class DisplayImageOptions {

    final int stubImage;
    final int imageForEmptyUri;
    final int imageOnFail;
    final boolean cacheInMemory;
    final boolean cacheOnDisc;
    final boolean onlyUseCache;

    private DisplayImageOptions(Builder b) {
        stubImage = b.stubImage;
        imageForEmptyUri = b.imageForEmptyUri;
        imageOnFail = b.imageOnFail;
        cacheInMemory = b.cacheInMemory;
        cacheOnDisc = b.cacheOnDisc;
        onlyUseCache = b.onlyUseCache;
    }

    /** True when nothing is fetched from the network, only cached images are shown. */
    public boolean isOnlyUseCache() {
        return onlyUseCache;
    }

    public static class Builder {
        private int stubImage;
        private int imageForEmptyUri;
        private int imageOnFail;
        private boolean cacheInMemory;
        private boolean cacheOnDisc;
        private boolean onlyUseCache;

        /** The image shown while loading. */
        public Builder showStubImage(int resId) {
            stubImage = resId;
            return this;
        }

        public Builder showImageForEmptyUri(int resId) {
            imageForEmptyUri = resId;
            return this;
        }

        public Builder showImageOnFail(int resId) {
            imageOnFail = resId;
            return this;
        }

        public Builder cacheInMemory() {
            cacheInMemory = true;
            return this;
        }

        public Builder cacheOnDisc() {
            cacheOnDisc = true;
            return this;
        }

        public Builder onlyUseCache(boolean only) {
            onlyUseCache = only;
            return this;
        }

        /** Takes over all settings of options. */
        public Builder cloneFrom(DisplayImageOptions options) {
            stubImage = options.stubImage;
            imageForEmptyUri = options.imageForEmptyUri;
            imageOnFail = options.imageOnFail;
            cacheInMemory = options.cacheInMemory;
            cacheOnDisc = options.cacheOnDisc;
            onlyUseCache = options.onlyUseCache;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
