package com.android.apktouch.cache.exception;

/**
 * The failure handed to {@link com.android.apktouch.cache.OnCacheListener#onCacheFailed}. It takes
 * its error codes (1010 app not exists, -1 illegal response, -3 no network, ...) from
 * {@link CacheError}.
 */
public class CacheException extends CacheError {
	private static final long serialVersionUID = 1L;

	public CacheException(int errorCode, String message, String orgResponse) {
		super(errorCode, message, orgResponse);
	}
}
