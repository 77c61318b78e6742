/*
 * Receives the outcome of a registered cache request, with its session id and request.
 */
package com.android.apktouch.cache;

import com.android.apktouch.cache.exception.CacheException;

public interface OnCacheListener{
	void onCacheSuccess(int sessionId, RequestInfo r, Object data);
	void onCacheFailed(int sessionId, RequestInfo r, CacheException ex);
}
