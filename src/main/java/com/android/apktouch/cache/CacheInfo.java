package com.android.apktouch.cache;

/**
 * One row of the disk-cache index. Times are in ms; expires below 0 means never expires.
 */
class CacheInfo {
	String key;
	String path;
	long size;
	long updateTime;
	long expires;
	long accessTime;

	/** Fresh while now is before updateTime + expires; a negative expires never runs out. */
	static boolean isFresh(long updateTime, long expires, long now) {
		return expires < 0 || now < updateTime + expires;
	}
}
